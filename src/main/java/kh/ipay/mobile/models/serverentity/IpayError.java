package kh.ipay.mobile.models.serverentity;

/**
 * The error body the server (or NetworkClient, for a local failure) puts in responseObject when the
 * responseCode is not a success. Both fields are text; NetworkClient uses "504" for no connection
 * and "999" for a server failure.
 */
public class IpayError {

    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
