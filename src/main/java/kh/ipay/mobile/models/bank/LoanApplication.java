/*
 * Holds one loan application as nine String fields plus an int id behind plain accessors, and
 * implements Serializable for Java serialization.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class LoanApplication implements Serializable {
    private String currencyType;
    private String descriptions;
    /**
     * fixedDeposit is a String, not a FixedDeposit object, so it holds only text and carries none
     * of that class's fields.
     */
    private String fixedDeposit;
    /**
     * id is a primitive int, so an application whose id was never set reads as 0 rather than null,
     * unlike every other field here.
     */
    private int id;
    private String ipayRefNo;
    /**
     * loanRate, loanTerm and requestedAmount are text; the class neither parses them nor checks
     * them against each other.
     */
    private String loanRate;
    private String loanTerm;
    private String paymentType;
    private String requestedAmount;
    /**
     * status has no allowed values or transitions defined here, so any string can be set at any
     * time.
     */
    private String status;

    public String getCurrencyType() {
        return currencyType;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public String getFixedDeposit() {
        return fixedDeposit;
    }

    public int getId() {
        return id;
    }

    public String getIpayRefNo() {
        return ipayRefNo;
    }

    public String getLoanRate() {
        return loanRate;
    }

    public String getLoanTerm() {
        return loanTerm;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getRequestedAmount() {
        return requestedAmount;
    }

    public String getStatus() {
        return status;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    public void setFixedDeposit(String fixedDeposit) {
        this.fixedDeposit = fixedDeposit;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIpayRefNo(String ipayRefNo) {
        this.ipayRefNo = ipayRefNo;
    }

    public void setLoanRate(String loanRate) {
        this.loanRate = loanRate;
    }

    public void setLoanTerm(String loanTerm) {
        this.loanTerm = loanTerm;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setRequestedAmount(String requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
