/*
 * Collects the inputs of a payment to a mobile number: amount, payer, payee name, remark, currency
 * type, platform, and a location as latitude and longitude. Two gift fields have preset values, so
 * a request built without touching them still carries isGiftPayment "N" and giftId 0. All other
 * fields are null until set, and no setter checks its input.
 */
package kh.ipay.mobile.models.sendAnyone;

public class SendAnyoneRequest {
    private String amount;
    /**
     * latitude and longitude are strings, so no numeric or range check applies to them here.
     */
    private String latitude;
    private String longitude;
    private String mobileNo;
    private String payeeName;
    private String payer;
    private String platform;
    private String remark;
    private String txnCurrencyType;

    /**
     * Set to "N" on every new instance and stays so unless setIsGiftPayment is called.
     */
    private String isGiftPayment="N";

    public String getIsGiftPayment() {
        return isGiftPayment;
    }

    public void setIsGiftPayment(String isGiftPayment) {
        this.isGiftPayment = isGiftPayment;
    }

    public int getGiftId() {
        return giftId;
    }

    public void setGiftId(int giftId) {
        this.giftId = giftId;
    }

    /**
     * Java runs this initializer when the object is built, before any method can be called, so it
     * takes effect even though it is declared below its getter; getGiftId returns 0 until
     * setGiftId is called.
     */
    private int giftId=0;

    public String getAmount() {
        return amount;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getPayeeName() {
        return payeeName;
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

    public String getTxnCurrencyType() {
        return txnCurrencyType;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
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
