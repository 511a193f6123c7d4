package kh.ipay.mobile.models.ids;

/**
 * Token answer of the client-credentials grant, used before the user logs in.
 */
public class IsNoLoginTokenSuccess {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
