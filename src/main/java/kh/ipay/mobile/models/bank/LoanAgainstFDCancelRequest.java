/*
 * Pairs an ipayReference string with a status string; both start null and are set through their
 * setters with no allowed-value check.
 */
package kh.ipay.mobile.models.bank;

public class LoanAgainstFDCancelRequest {
    private String ipayReference;
    private String status;

    public String getIpayReference() {
        return ipayReference;
    }

    public String getStatus() {
        return status;
    }

    public void setIpayReference(String ipayReference) {
        this.ipayReference = ipayReference;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
