package kh.ipay.mobile.models.ids;

/**
 * Refresh token sent to renew the access token, or to revoke it on logout.
 */
public class RefreshTokenRequest {
    private String refresh_token;

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
