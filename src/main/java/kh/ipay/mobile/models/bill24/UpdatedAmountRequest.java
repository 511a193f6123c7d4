/*
 * Pairs a payment token with a new amount string. Both are stored as given, and either one reads
 * as null if it was never set.
 */
package kh.ipay.mobile.models.bill24;

public class UpdatedAmountRequest {

    private String amount, paymentToken;

    public String getAmount() {
        return amount;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }
}
