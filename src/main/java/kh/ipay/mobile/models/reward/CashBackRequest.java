/*
 * Collects the inputs of a cash-back request: an amount, a customer id, a payee, a platform and a
 * currency type. Each field has a plain getter and setter with no checks.
 */
package kh.ipay.mobile.models.reward;

public class CashBackRequest {
    /**
     * amount is kept as text, so parsing and rounding happen wherever it is read; customerId, an
     * int, is 0 until set.
     */
    private String amount;
    private int customerId;
    private String payee;
    private String platform;
    private String txnCurrencyType;

    public String getAmount() {
        return amount;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getPayee() {
        return payee;
    }

    public String getPlatform() {
        return platform;
    }

    public String getTxnCurrencyType() {
        return txnCurrencyType;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTxnCurrencyType(String txnCurrencyType) {
        this.txnCurrencyType = txnCurrencyType;
    }
}
