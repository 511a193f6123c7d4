package kh.ipay.mobile.models.ids;

/**
 * Token answer of a log-in or token refresh.
 */
public class IsLoginSuccess {
    private String access_token;
    private String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
