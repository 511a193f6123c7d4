/*
 * Describes an outstanding bill: invoice details, amounts, a due date, a payment token and two
 * flags for partial and exceeding payments. Every value is stored and returned as is. No rule here
 * ties minAmount, maxAmount and totalOutstanding together or enforces the flags, so callers must
 * apply them. Amounts are strings, so any arithmetic needs them parsed first.
 */
package kh.ipay.mobile.models.bill24;

public class Bill24OutstandingResponse {

    /**
     * Primitive booleans default to false, so a response that never sets these flags reads as
     * allowing neither partial nor exceeding payments.
     */
    private boolean allowExceedPayment, allowPartialPayment;
    /**
     * Every amount field here is text, and one that was never set is null, not zero.
     */
    private String currency, dueDate, feeAmount, invoiceAmount, invoiceNo, maxAmount, message, minAmount, paymentToken,
            totalOutstanding;

    public String getCurrency() {
        return currency;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getFeeAmount() {
        return feeAmount;
    }

    public String getInvoiceAmount() {
        return invoiceAmount;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getMaxAmount() {
        return maxAmount;
    }

    public String getMessage() {
        return message;
    }

    public String getMinAmount() {
        return minAmount;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public String getTotalOutstanding() {
        return totalOutstanding;
    }

    /**
     * Returns false both when the response said no and when the flag was never set, so the two
     * cases cannot be told apart.
     */
    public boolean isAllowExceedPayment() {
        return allowExceedPayment;
    }

    public boolean isAllowPartialPayment() {
        return allowPartialPayment;
    }

    public void setAllowExceedPayment(boolean allowExceedPayment) {
        this.allowExceedPayment = allowExceedPayment;
    }

    public void setAllowPartialPayment(boolean allowPartialPayment) {
        this.allowPartialPayment = allowPartialPayment;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setFeeAmount(String feeAmount) {
        this.feeAmount = feeAmount;
    }

    public void setInvoiceAmount(String invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setMaxAmount(String maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMinAmount(String minAmount) {
        this.minAmount = minAmount;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public void setTotalOutstanding(String totalOutstanding) {
        this.totalOutstanding = totalOutstanding;
    }
}
