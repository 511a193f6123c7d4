/*
 * Describes one saved favourite payee: its own id, code, name and logo, a payee type from
 * MerchantType, beneficiary details and utility account fields. With no constructor declared, the
 * three int ids start at 0 and every other field starts null until set. The two is-prefixed fields
 * are strings, not booleans, so callers must compare their text to act on them.
 */
package kh.ipay.mobile.models.merchant;

import app.merchant.MerchantType;

public class FavouriteMerchant {

    private String benefAccountNo;
    private int benefBankId;
    private String benefBankName;
    /**
     * beneficiaryId and benefBankId are ints separate from id, and all three default to 0. A 0
     * here therefore cannot be told apart from a real id of 0 without other context.
     */
    private int beneficiaryId;
    private String beneficiaryName;
    private String code;
    private int id;
    private String logo;
    private String name;
    /**
     * Holds the enum value directly, so an object built without calling setPayeeType returns null
     * here. A switch on that null value throws NullPointerException, so callers should check for
     * null first.
     */
    private MerchantType payeeType;
    private String isBeneficiaryAccNo;
    private String isTxnViaBeneficiaryId;
    private String utilAcNo;
    private String utilLableText;



    public String getBenefAccountNo() {
        return benefAccountNo;
    }

    public int getBenefBankId() {
        return benefBankId;
    }

    public String getBenefBankName() {
        return benefBankName;
    }

    public int getBeneficiaryId() {
        return beneficiaryId;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public String getIsBeneficiaryAccNo() {
        return isBeneficiaryAccNo;
    }

    public String getIsTxnViaBeneficiaryId() {
        return isTxnViaBeneficiaryId;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public MerchantType getPayeeType() {
        return payeeType;
    }

    public String getUtilAcNo() {
        return utilAcNo;
    }

    public String getUtilLableText() {
        return utilLableText;
    }

    public void setBenefAccountNo(String benefAccountNo) {
        this.benefAccountNo = benefAccountNo;
    }

    public void setBenefBankId(int benefBankId) {
        this.benefBankId = benefBankId;
    }

    public void setBenefBankName(String benefBankName) {
        this.benefBankName = benefBankName;
    }

    public void setBeneficiaryId(int beneficiaryId) {
        this.beneficiaryId = beneficiaryId;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsBeneficiaryAccNo(String isBeneficiaryAccNo) {
        this.isBeneficiaryAccNo = isBeneficiaryAccNo;
    }

    public void setIsTxnViaBeneficiaryId(String isTxnViaBeneficiaryId) {
        this.isTxnViaBeneficiaryId = isTxnViaBeneficiaryId;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayeeType(MerchantType payeeType) {
        this.payeeType = payeeType;
    }

    public void setUtilAcNo(String utilAcNo) {
        this.utilAcNo = utilAcNo;
    }

    public void setUtilLableText(String utilLableText) {
        this.utilLableText = utilLableText;
    }
}
