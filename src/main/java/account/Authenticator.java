/*
 * Answers the system AccountManager for this app's accounts. Adding an account, confirming
 * credentials and updating credentials all answer with an intent that opens ActLogin. That intent
 * carries the caller's response object so the sign-in screen can report back. getAuthToken serves
 * only one token type and returns the token already cached on the account, with no network call; a
 * missing or empty token falls back to the sign-in intent.
 */
package account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kh.ipay.mobile.ui.profile.ActLogin;

/**
 * The account authenticator behind AuthenticatorService for the app's "kh.loits" accounts, which
 * ActLogin creates after a sign-in and which hold the access token (type "kh.loits.ipay") and
 * the refresh token. A stored token is handed out as it is; when there is none, or an account is
 * to be added, the answer is the intent that opens the sign-in screen.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * The only type getAuthToken serves and getAuthTokenLabel names. Any other string gets an
     * error bundle or a null label.
     */
    static final String AUTH_TOKEN_TYPE = "kh.loits.ipay";

    private final Context context;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The response travels inside the intent under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, so the
     * activity it opens can pass its result back to whoever asked AccountManager.
     */
    private Bundle signInIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, ActLogin.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Throws rather than returning a bundle, so a caller asking to edit properties gets an
        // exception.
        throw new UnsupportedOperationException("No account properties to edit");
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return signInIntent(response);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return signInIntent(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // A foreign type is rejected before the stored token is read. For example, a null type
        // gives the message "Unknown token type null".
        if (!AUTH_TOKEN_TYPE.equals(authTokenType)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Unknown token type " + authTokenType);
            return result;
        }
        // peekAuthToken only reads the cached value. Both null and "" count as no token and send
        // the caller to sign in.
        String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
        if (token == null || token.isEmpty()) {
            return signInIntent(response);
        }
        // Account name, type and token are the three keys a successful getAuthToken result must
        // carry.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return AUTH_TOKEN_TYPE.equals(authTokenType) ? "iPay" : null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return signInIntent(response);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No feature is supported: null or an empty array gives true, while any named feature,
        // such as {"x"}, gives false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }
}
