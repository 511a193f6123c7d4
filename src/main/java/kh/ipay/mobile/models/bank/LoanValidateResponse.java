/*
 * Holds the result of a loan validation as plain string fields, each read and written through a
 * matching getter and setter with no checks or conversion. It implements Serializable, so an
 * instance can go wherever Java serialization is used. Every field is a String, so amounts and
 * dates keep whatever text format they were given in.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class LoanValidateResponse implements Serializable {

    private String amount, customerName, firstBill, loanCurrency, loanNumber, nextPay;
    /**
     * These status fields sit beside the loan data. A field that was never set reads back as null,
     * because nothing here gives a default.
     */
    private String responseCode, responseMsg, sessionId;

    public String getAmount() {
        return amount;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getFirstBill() {
        return firstBill;
    }

    public String getLoanCurrency() {
        return loanCurrency;
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public String getNextPay() {
        return nextPay;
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

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setFirstBill(String firstBill) {
        this.firstBill = firstBill;
    }

    public void setLoanCurrency(String loanCurrency) {
        this.loanCurrency = loanCurrency;
    }

    public void setLoanNumber(String loanNumber) {
        this.loanNumber = loanNumber;
    }

    public void setNextPay(String nextPay) {
        this.nextPay = nextPay;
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
}
