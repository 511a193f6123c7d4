/*
 * Hands the account-manager framework an Authenticator binder, but only for intents carrying the
 * authenticator action. A single Authenticator, created on first use and kept in a static field,
 * serves every binding.
 */
package kh.ipay.mobile.util.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import account.Authenticator;

public class AuthenticatorService extends Service {
    private static Authenticator authenticator;

    private Authenticator getAuthenticator() {
        if (authenticator == null)
            authenticator = new Authenticator(this);
        return authenticator;
    }

    @Override
    public IBinder onBind(Intent intent) {
        AbstractAccountAuthenticator authenticator = null;
        IBinder binder = null;
        // Any other action gets a null binder, so a client binding for another purpose receives no
        // interface.
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            authenticator = getAuthenticator();
            binder = authenticator.getIBinder();
        } else {
            binder = null;
        }
        return binder;
    }
}
