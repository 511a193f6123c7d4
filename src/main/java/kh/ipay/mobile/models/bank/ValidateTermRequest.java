/*
 * Carries a fixed deposit id and a requested term, both as strings with no validation.
 */
package kh.ipay.mobile.models.bank;

public class ValidateTermRequest {

    private String fixedDepositId, requestTerm;

    public String getFixedDepositId() {
        return fixedDepositId;
    }

    public String getRequestTerm() {
        return requestTerm;
    }

    public void setFixedDepositId(String fixedDepositId) {
        this.fixedDepositId = fixedDepositId;
    }

    public void setRequestTerm(String requestTerm) {
        this.requestTerm = requestTerm;
    }
}
