package device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import kh.ipay.mobile.IPayApplication;

/**
 * What every server call carries besides its body and URL: the value the client sends in the
 * Authorization header (the third argument of each network call, which NetworkClient sends as
 * "Bearer ..." and replaces with the new access token after a refresh), and the account that
 * holds the tokens.
 *
 * The many names the screens use for that header value (getDeviceId, get, describe, build,
 * getHeader, getToken, ...) all return the same thing: the current access token.
 */
public final class DeviceInfo {

    /** Account type of the app's accounts (AuthenticatorService). */
    public static final String ACCOUNT_TYPE = "kh.loits";
    /** Auth-token type under which the access token is kept on the account. */
    public static final String AUTH_TOKEN_TYPE = "kh.loits.ipay";

    private DeviceInfo() {
    }

    /**
     * The app's account (type "kh.loits", as ActLogin adds it), preferring the one of the current
     * user when there are several; null when there is none.
     */
    public static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            return null;
        }
        IPayApplication app = (IPayApplication) context.getApplicationContext();
        String username = app.getSettings().getUsername();
        for (Account account : accounts) {
            if (account.name.equals(username)) {
                return account;
            }
        }
        return accounts[0];
    }

    /** The access token (AppSettings.getAccessToken: the account's, else the stored one). */
    public static String getAuthToken(Context context) {
        IPayApplication app = (IPayApplication) context.getApplicationContext();
        return app.getSettings().getAccessToken();
    }

    public static String getAccessToken(Context context) {
        return getAuthToken(context);
    }

    /** The header value every authenticated call sends (see the class comment). */
    public static String getDeviceId(Context context) {
        return getAuthToken(context);
    }

    public static String get(Context context) {
        return getDeviceId(context);
    }

    public static String describe(Context context) {
        return getDeviceId(context);
    }

    public static String build(Context context) {
        return getDeviceId(context);
    }

    public static String getHeader(Context context) {
        return getDeviceId(context);
    }

    public static String getDeviceHeader(Context context) {
        return getDeviceId(context);
    }

    public static String getBasicRequest(Context context) {
        return getDeviceId(context);
    }

    public static String getSignature(Context context) {
        return getDeviceId(context);
    }

    public static String getUniqueKey(Context context) {
        return getDeviceId(context);
    }

    public static String getSessionId(Context context) {
        return getDeviceId(context);
    }

    public static String getAppId(Context context) {
        return getDeviceId(context);
    }

    public static String getToken(Context context) {
        return getDeviceId(context);
    }
}
