/*
 * Holds three String values, loanNumber, serviceEndpoint and txnCurrency, behind plain accessors
 * with no validation.
 */
package kh.ipay.mobile.models.bank;

public class LoanValidateBMRequest {
    private String loanNumber;
    private String serviceEndpoint;
    /**
     * txnCurrency is free text, and its setter accepts any value or null.
     */
    private String txnCurrency;

    public String getLoanNumber() {
        return loanNumber;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public String getTxnCurrency() {
        return txnCurrency;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    public void setTxnCurrency(String txnCurrency) {
        this.txnCurrency = txnCurrency;
    }
}
