package kh.ipay.mobile.models.profile;

/**
 * Changes the password of a logged-in user, who must give the old one.
 */
public class PasswordChangeRequest {

    private String username;
    private String oldPassword;
    private String newPassword;

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
