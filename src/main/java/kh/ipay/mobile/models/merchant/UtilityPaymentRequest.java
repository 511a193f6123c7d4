/*
 * Adds a customer account number and a merchant id for a utility payment to PaymentCommonRequest.
 * Like NormalPaymentRequest, it must be built from an existing PaymentCommonRequest, which is
 * passed to the superclass constructor.
 */
package kh.ipay.mobile.models.merchant;

public class UtilityPaymentRequest extends PaymentCommonRequest {

    private String utilityCustAccountNo;
    private int utilityMerchantId;

    public UtilityPaymentRequest(PaymentCommonRequest paymentCommonRequest) {
        super(paymentCommonRequest);
    }

    public String getUtilityCustAccountNo() {
        return utilityCustAccountNo;
    }

    public int getUtilityMerchantId() {
        return utilityMerchantId;
    }

    public void setUtilityCustAccountNo(String utilityCustAccountNo) {
        this.utilityCustAccountNo = utilityCustAccountNo;
    }

    public void setUtilityMerchantId(int utilityMerchantId) {
        this.utilityMerchantId = utilityMerchantId;
    }
}
