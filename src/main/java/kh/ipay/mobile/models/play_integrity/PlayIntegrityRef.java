/*
 * Holds a message, a nonce reference number and a request id as plain strings. The getters and
 * setters do no checking, so each field stays null until its setter is called.
 */
package kh.ipay.mobile.models.play_integrity;

public class PlayIntegrityRef {
    private String message;
    private String nonceRefNo;
    private String requestId;

    public String getMessage() {
        return this.message;
    }

    public String getNonceRefNo() {
        return this.nonceRefNo;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNonceRefNo(String nonceRefNo) {
        this.nonceRefNo = nonceRefNo;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
