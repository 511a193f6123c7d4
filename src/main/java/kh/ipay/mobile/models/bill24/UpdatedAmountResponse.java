/*
 * Result of an amount update: a code and a message, the payment token, a currency, and fee and
 * total amounts, all as strings. Nothing here derives totalAmount from feeAmount or checks the
 * code. Each value is stored and returned unchanged, and any field left unset reads as null.
 */
package kh.ipay.mobile.models.bill24;

public class UpdatedAmountResponse {

    private String code, currency, feeAmount, message, paymentToken, totalAmount;

    public String getCode() {
        return code;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFeeAmount() {
        return feeAmount;
    }

    public String getMessage() {
        return message;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setFeeAmount(String feeAmount) {
        this.feeAmount = feeAmount;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }
}
