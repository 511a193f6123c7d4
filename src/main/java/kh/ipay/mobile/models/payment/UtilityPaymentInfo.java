/*
 * Extends the shared payment details with a reference-account label, a utility code and numeric
 * merchant and provider ids; construction copies an existing PaymentCommonInfo and the utility
 * fields are filled afterwards by setters.
 */
package kh.ipay.mobile.models.payment;

public class UtilityPaymentInfo extends PaymentCommonInfo {

    private String referenceAccountLabel;
    private String utilityCode;
    /**
     * Both ids are ints reading 0 until set, so a stored 0 cannot be told apart from an unset id.
     */
    private int utilityMerchantId;
    private int utilityProviderId;

    public UtilityPaymentInfo(PaymentCommonInfo paymentCommonInfo) {
        super(paymentCommonInfo);
    }

    public String getReferenceAccountLabel() {
        return referenceAccountLabel;
    }

    public String getUtilityCode() {
        return utilityCode;
    }

    public int getUtilityMerchantId() {
        return utilityMerchantId;
    }

    public int getUtilityProviderId() {
        return utilityProviderId;
    }

    public void setReferenceAccountLabel(String referenceAccountLabel) {
        this.referenceAccountLabel = referenceAccountLabel;
    }

    public void setUtilityCode(String utilityCode) {
        this.utilityCode = utilityCode;
    }

    public void setUtilityMerchantId(int utilityMerchantId) {
        this.utilityMerchantId = utilityMerchantId;
    }

    public void setUtilityProviderId(int utilityProviderId) {
        this.utilityProviderId = utilityProviderId;
    }
}
