/*
 * Holds three text fields: payer, transaction type and currency type. It carries no amount values
 * itself, and each field has a plain getter and setter with no checks.
 */
package kh.ipay.mobile.models.reward;

public class CashBackMinMaxAmount {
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
