/*
 * Gathers the values of a loan request tied to a fixed deposit into one serializable object: a
 * service endpoint, references, currency, amounts, payment type, term, rate, deposit account and
 * payer. Every value, numeric ones included, is kept as a String and passed through unchanged, so
 * any parsing, formatting or validation of amounts and rates happens in the code that fills or
 * reads it. Being Serializable, an instance can be written out and restored by Java serialization.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape; adding,
 * removing or retyping a field makes earlier serialized copies fail to load.
 */
public class ApplyLoanRequest implements Serializable {
    private String serviceEndpoint;
    private String fixedDepositId;
    private String ipayReference;
    private String fdReference;
    private String ccy;
    /**
     * Amounts such as loanAmount and fdAmount are text, so "100.50" and "100.5" stay distinct
     * strings and nothing here compares them numerically.
     */
    private String loanAmount;
    private String fdAmount;
    private String paymentType;
    private String term;
    private String rate;
    private String fdAccount;
    private String payer;

    public String getCcy() {
        return ccy;
    }

    public String getFdAccount() {
        return fdAccount;
    }

    public String getFdAmount() {
        return fdAmount;
    }

    public String getFdReference() {
        return fdReference;
    }

    public String getFixedDepositId() {
        return fixedDepositId;
    }

    public String getIpayReference() {
        return ipayReference;
    }

    public String getLoanAmount() {
        return loanAmount;
    }

    public String getPayer() {
        return payer;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getRate() {
        return rate;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    public String getTerm() {
        return term;
    }

    public void setCcy(String ccy) {
        this.ccy = ccy;
    }

    public void setFdAccount(String fdAccount) {
        this.fdAccount = fdAccount;
    }

    public void setFdAmount(String fdAmount) {
        this.fdAmount = fdAmount;
    }

    public void setFdReference(String fdReference) {
        this.fdReference = fdReference;
    }

    public void setFixedDepositId(String fixedDepositId) {
        this.fixedDepositId = fixedDepositId;
    }

    public void setIpayReference(String ipayReference) {
        this.ipayReference = ipayReference;
    }

    public void setLoanAmount(String loanAmount) {
        this.loanAmount = loanAmount;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    public void setTerm(String term) {
        this.term = term;
    }
}
