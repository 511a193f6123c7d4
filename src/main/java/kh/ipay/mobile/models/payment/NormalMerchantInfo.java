/*
 * Adds a merchant id and a merchant upid to the shared payment details copied from a
 * PaymentCommonInfo at construction.
 */
package kh.ipay.mobile.models.payment;

public class NormalMerchantInfo extends PaymentCommonInfo {

    /**
     * Both ids are ints and stay 0 until their setters run.
     */
    private int merchantId;
    private int merchantUpid;

    public NormalMerchantInfo(PaymentCommonInfo paymentCommonInfo) {
        super(paymentCommonInfo);
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getMerchantUpid() {
        return merchantUpid;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantUpid(int merchantUpid) {
        this.merchantUpid = merchantUpid;
    }
}
