/*
 * Base for the TransLimit request classes, holding the transaction type and currency strings each
 * subclass inherits.
 */
package kh.ipay.mobile.models.payment;

public class TransLimitObj {
    /**
     * Package-private, so same-package code can bypass the setters.
     */
    String transactionType;
    String txnCurrencyType;

    public String getTransactionType() {
        return this.transactionType;
    }

    public String getTxnCurrencyType() {
        return this.txnCurrencyType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setTxnCurrencyType(String txnCurrencyType) {
        this.txnCurrencyType = txnCurrencyType;
    }
}
