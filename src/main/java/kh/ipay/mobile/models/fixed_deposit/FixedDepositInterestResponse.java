/*
 * Mutable string holder describing one deposit's reference, status, maturity and interest figures,
 * along with a response code and message. Nothing is parsed or checked, and every field stays null
 * until its setter runs.
 */
package kh.ipay.mobile.models.fixed_deposit;

public class FixedDepositInterestResponse {
    private String fdReference;
    private String status;
    private String maturity;
    /**
     * rate and netInterest are plain strings, so their units and number format are whatever the
     * setter received; compare or compute only after parsing.
     */
    private String rate;
    private String netInterest;
    private String responseCode;
    private String responseMsg;

    public String getFdReference() {
        return fdReference;
    }

    public String getMaturity() {
        return maturity;
    }

    public String getNetInterest() {
        return netInterest;
    }

    public String getRate() {
        return rate;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public String getStatus() {
        return status;
    }

    public void setFdReference(String fdReference) {
        this.fdReference = fdReference;
    }

    public void setMaturity(String maturity) {
        this.maturity = maturity;
    }

    public void setNetInterest(String netInterest) {
        this.netInterest = netInterest;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
