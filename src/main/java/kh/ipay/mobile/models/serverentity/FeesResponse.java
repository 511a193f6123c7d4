/*
 * Holds a single transaction fee kept as text, with a plain getter and setter.
 */
package kh.ipay.mobile.models.serverentity;

public class FeesResponse {
    private String transactionFee;

    public String getTransactionFee() {
        return transactionFee;
    }

    public void setTransactionFee(String transactionFee) {
        this.transactionFee = transactionFee;
    }
}
