/*
 * Holds the outcome of an account validation as five strings: a KYC message and status, a response
 * code and message, and an overall status. No constructor is declared and nothing is checked, so
 * every field is null until its setter runs.
 */
package kh.ipay.mobile.models.merchant;

public class BakongAccountValidationResponse {
    private String kycMessage;
    private String kycStatus;
    private String responseCode;
    /**
     * The field and its accessors are spelled Mssage, so any code that maps this object by field
     * or property name must use that exact spelling.
     */
    private String responseMssage;
    private String status;

    public String getKycMessage() {
        return kycMessage;
    }

    public String getKycStatus() {
        return kycStatus;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMssage() {
        return responseMssage;
    }

    public String getStatus() {
        return status;
    }

    public void setKycMessage(String kycMessage) {
        this.kycMessage = kycMessage;
    }

    public void setKycStatus(String kycStatus) {
        this.kycStatus = kycStatus;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMssage(String responseMssage) {
        this.responseMssage = responseMssage;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
