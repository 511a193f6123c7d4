/*
 * Carries the values for a repeat payment: amount and currency, customer and transaction ids,
 * payer, remark, platform, a location pair, an external transaction method and a
 * proceed-with-caution flag. Each field has a plain getter and setter with no checks. The two ids
 * are ints that default to 0; the other fields are strings that stay null until set. Amount,
 * latitude and longitude are held as text, so nothing here parses them or checks their range.
 * Unlike the payment requests that extend PaymentCommonRequest, this class stands alone, and every
 * value must be set on it directly.
 */
package kh.ipay.mobile.models.merchant;

public class RePaymentRequest {

    private String amount;
    private int customerId;
    private String externalTxnMethod;
    /**
     * Held as a string rather than a boolean, so the caller chooses the text that marks it.
     */
    private String isProceedWithCaution;
    private String latitude;
    private String longitude;
    private String payer;
    private String platform;
    private String remark;
    private int transactionId;
    private String txnCurrencyType;

    public String getAmount() {
        return amount;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getExternalTxnMethod() {
        return externalTxnMethod;
    }

    public String getIsProceedWithCaution() {
        return isProceedWithCaution;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPayer() {
        return payer;
    }

    public String getPlatform() {
        return platform;
    }

    public String getRemark() {
        return remark;
    }

    public int getTransactionId() {
        return transactionId;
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

    public void setExternalTxnMethod(String externalTxnMethod) {
        this.externalTxnMethod = externalTxnMethod;
    }

    public void setIsProceedWithCaution(String isProceedWithCaution) {
        this.isProceedWithCaution = isProceedWithCaution;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public void setTxnCurrencyType(String txnCurrencyType) {
        this.txnCurrencyType = txnCurrencyType;
    }
}
