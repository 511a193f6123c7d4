/*
 * Holds four String values, loanNumber, serviceEndpoint, txnAmount and txnCurrency, behind plain
 * accessors with no checks.
 */
package kh.ipay.mobile.models.bank;

public class LoanTransactionValidateBMReq {
    private String loanNumber;
    /**
     * serviceEndpoint is an ordinary string field stored as given; this class neither calls nor
     * checks it.
     */
    private String serviceEndpoint;
    /**
     * Compared with LoanValidateBMRequest this class adds only txnAmount, and the two share no
     * supertype.
     */
    private String txnAmount;
    private String txnCurrency;

    public String getLoanNumber() {
        return loanNumber;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public String getTxnAmount() {
        return txnAmount;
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

    public void setTxnAmount(String txnAmount) {
        this.txnAmount = txnAmount;
    }

    public void setTxnCurrency(String txnCurrency) {
        this.txnCurrency = txnCurrency;
    }
}
