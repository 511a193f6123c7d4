package kh.ipay.mobile.models.forgetpassword;

/**
 * Outcome of a verification step: status is "true" when it passed, message is the text to
 * show.
 */
public class VerifyResponse {
    private String message;
    private String status;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
