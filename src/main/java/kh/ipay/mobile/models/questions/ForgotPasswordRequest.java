package kh.ipay.mobile.models.questions;

/**
 * Sets a new password for a user who proved who they are; confirmationCode is the key or OTP
 * from that check.
 */
public class ForgotPasswordRequest {

    private String username;
    private String confirmationCode;
    private String newPassword;

    public void setConfirmationCode(String confirmationCode) {
        this.confirmationCode = confirmationCode;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
