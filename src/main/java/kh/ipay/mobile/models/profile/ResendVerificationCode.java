package kh.ipay.mobile.models.profile;

/**
 * Asks the server to send the registration code again.
 */
public class ResendVerificationCode {

    private String username;

    public void setUsername(String username) {
        this.username = username;
    }
}
