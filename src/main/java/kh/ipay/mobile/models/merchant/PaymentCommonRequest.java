package kh.ipay.mobile.models.merchant;

/**
 * The fields every payment request shares. The specific requests (normal, utility, instrument,
 * fund transfer, loan repayment) copy them from a filled instance through the copy constructor
 * and add their own.
 */
public class PaymentCommonRequest {

    private String amount;
    private String latitude;
    private String longitude;
    private String payer;
    private String platform;
    private String remark;
    private String txnCurrencyType;

    public PaymentCommonRequest() {
    }

    /**
     * Copies the shared fields of commonRequest; later changes to either object are not seen by
     * the other.
     */
    public PaymentCommonRequest(PaymentCommonRequest commonRequest) {
        this.amount = commonRequest.amount;
        this.latitude = commonRequest.latitude;
        this.longitude = commonRequest.longitude;
        this.payer = commonRequest.payer;
        this.platform = commonRequest.platform;
        this.remark = commonRequest.remark;
        this.txnCurrencyType = commonRequest.txnCurrencyType;
    }

    public String getAmount() {
        return amount;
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

    public void setAmount(String amount) {
        this.amount = amount;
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

    public void setTxnCurrencyType(String txnCurrencyType) {
        this.txnCurrencyType = txnCurrencyType;
    }
}
