package kh.ipay.mobile.models.forgetpassword;

/**
 * The one-time code a user received for a password reset.
 */
public class OTPVerifyRequest {
    private String username;
    private String otp;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
