package kh.ipay.mobile.models.profile;

/**
 * Asks the server to block the given user, sent when the server or the customer status says the
 * user may not go on.
 */
public class UserBlock {

    private String username;

    public void setUsername(String username) {
        this.username = username;
    }
}
