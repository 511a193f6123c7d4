/*
 * Adds gift, payee and a key/value extra to the fields of PaymentCommonRequest. Its only
 * constructor hands an existing PaymentCommonRequest to the superclass constructor, so a caller
 * builds the common part first and then sets these extras.
 */
package kh.ipay.mobile.models.merchant;

public class NormalPaymentRequest extends PaymentCommonRequest {

    private String additionalKey;
    /**
     * Typed as Object, so any value can be stored; whoever reads it must know what type was put
     * in.
     */
    private Object additionalValue;
    /**
     * Starts as "N" and giftId starts at 0; the setters change each one on its own, and nothing
     * keeps the two consistent with each other.
     */
    private String isGiftPayment = "N";
    private int giftId = 0;
    private String payee;

    public NormalPaymentRequest(PaymentCommonRequest paymentCommonRequest) {
        super(paymentCommonRequest);
    }

    public String getAdditionalKey() {
        return additionalKey;
    }

    public Object getAdditionalValue() {
        return additionalValue;
    }

    public int getGiftId() {
        return giftId;
    }

    public String getIsGiftPayment() {
        return isGiftPayment;
    }

    public String getPayee() {
        return payee;
    }

    public void setAdditionalKey(String additionalKey) {
        this.additionalKey = additionalKey;
    }

    public void setAdditionalValue(Object additionalValue) {
        this.additionalValue = additionalValue;
    }

    public void setGiftId(int giftId) {
        this.giftId = giftId;
    }

    public void setIsGiftPayment(String isGiftPayment) {
        this.isGiftPayment = isGiftPayment;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }
}
