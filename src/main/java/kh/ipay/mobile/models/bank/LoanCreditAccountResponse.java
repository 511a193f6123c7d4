/*
 * Holds one response as eight String fields, from customerName to txnAmount, behind plain
 * accessors, and implements Serializable for Java serialization.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class LoanCreditAccountResponse implements Serializable {
    private String customerName;
    private String loanCurrency;
    /**
     * loanNumber and settlementAcc are independent strings with no format check.
     */
    private String loanNumber;
    /**
     * responseCode is a String here, while DbaAddressResponse keeps it as an int, so code that
     * compares codes across responses must convert one side.
     */
    private String responseCode;
    private String responseMsg;
    /**
     * sessionId is stored as given; nothing here checks or expires it.
     */
    private String sessionId;
    private String settlementAcc;
    /**
     * txnAmount is text and loanCurrency is a separate field, so setting one never changes the
     * other.
     */
    private String txnAmount;

    public String getCustomerName() {
        return customerName;
    }

    public String getLoanCurrency() {
        return loanCurrency;
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSettlementAcc() {
        return settlementAcc;
    }

    public String getTxnAmount() {
        return txnAmount;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setLoanCurrency(String loanCurrency) {
        this.loanCurrency = loanCurrency;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSettlementAcc(String settlementAcc) {
        this.settlementAcc = settlementAcc;
    }

    public void setTxnAmount(String txnAmount) {
        this.txnAmount = txnAmount;
    }
}
