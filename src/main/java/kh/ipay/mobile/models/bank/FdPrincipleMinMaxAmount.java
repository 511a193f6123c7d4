/*
 * Holds three String values, each set and read through its own accessor with no checks.
 */
package kh.ipay.mobile.models.bank;

/**
 * LoanMinMaxAmountRequest has these same three fields plus fdCapital and term, but the two classes
 * share no supertype, so neither can stand in for the other.
 */
public class FdPrincipleMinMaxAmount {
    private String payer;
    private String transactionType;
    private String txnCurrencyType;

    public String getPayer() {
        return payer;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getTxnCurrencyType() {
        return txnCurrencyType;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setTxnCurrencyType(String txnCurrencyType) {
        this.txnCurrencyType = txnCurrencyType;
    }
}
