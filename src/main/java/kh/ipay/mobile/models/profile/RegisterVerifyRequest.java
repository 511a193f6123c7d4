package kh.ipay.mobile.models.profile;

/**
 * Confirms a new registration with the code sent by SMS.
 */
public class RegisterVerifyRequest {

    private String userName;
    private String verificationCode;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }
}
