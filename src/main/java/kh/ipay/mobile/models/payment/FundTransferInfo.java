/*
 * Extends the shared payment details with beneficiary account number, bank id, numeric id and
 * name; an instance starts as a field copy of a PaymentCommonInfo, and the beneficiary fields are
 * filled afterwards through setters.
 */
package kh.ipay.mobile.models.payment;

public class FundTransferInfo extends PaymentCommonInfo {

    private String benefAccountNo;
    private String benefBankId;
    /**
     * Primitive, so it reads 0 until setBenefId is called.
     */
    private int benefId;
    private String benefName;

    public FundTransferInfo(PaymentCommonInfo paymentCommonInfo) {
        super(paymentCommonInfo);
    }

    public String getBenefAccountNo() {
        return benefAccountNo;
    }

    public String getBenefBankId() {
        return benefBankId;
    }

    public int getBenefId() {
        return benefId;
    }

    public String getBenefName() {
        return benefName;
    }

    public void setBenefAccountNo(String benefAccountNo) {
        this.benefAccountNo = benefAccountNo;
    }

    public void setBenefBankId(String benefBankId) {
        this.benefBankId = benefBankId;
    }

    public void setBenefId(int benefId) {
        this.benefId = benefId;
    }

    public void setBenefName(String benefName) {
        this.benefName = benefName;
    }
}
