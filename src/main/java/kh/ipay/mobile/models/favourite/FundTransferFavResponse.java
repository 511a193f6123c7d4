/*
 * Carries one fund transfer favourite: the beneficiary's id, name, mobile and account number, the
 * bank's id, name and logo, a payee mobile, a channel string and several text flags. Every value
 * is a plain field behind a getter and setter pair with no checks. The object is a passive record
 * that callers fill and read in any order.
 */
package kh.ipay.mobile.models.favourite;

public class FundTransferFavResponse {
    /**
     * This field and unCensoredBeneficiaryAccountNo both hold account numbers. The class never
     * derives one from the other, so each must be set separately.
     */
    private String beneficiaryAccountNo;
    private String beneficiaryBank;
    /**
     * The bank id is text here, but FundtransferFavRequest carries the payee bank id as an int, so
     * moving a value between the two needs a parse or format step.
     */
    private String beneficiaryBankId;
    private String beneficiaryBankLogo;
    /**
     * Stays 0 when never set, and a reader cannot tell that apart from a real id of 0.
     */
    private int beneficiaryId;
    private String beneficiaryMobileNo;
    private String beneficiaryName;
    /**
     * These is... flags are Strings rather than booleans, so any text or null may be stored. The
     * class does not fix which values they accept.
     */
    private String isBakongEnabled;
    private String isBankAccountBased;
    private String isFastEnabled;
    private String isRftEnabled;
    private String payeeMobile;
    private String txnChannel;
    private String unCensoredBeneficiaryAccountNo;

    public String getBeneficiaryAccountNo() {
        return this.beneficiaryAccountNo;
    }

    public String getBeneficiaryBank() {
        return this.beneficiaryBank;
    }

    public String getBeneficiaryBankId() {
        return this.beneficiaryBankId;
    }

    public String getBeneficiaryBankLogo() {
        return this.beneficiaryBankLogo;
    }

    public int getBeneficiaryId() {
        return this.beneficiaryId;
    }

    public String getBeneficiaryMobileNo() {
        return this.beneficiaryMobileNo;
    }

    public String getBeneficiaryName() {
        return this.beneficiaryName;
    }

    public String getIsBakongEnabled() {
        return this.isBakongEnabled;
    }

    public String getIsBankAccountBased() {
        return this.isBankAccountBased;
    }

    public String getIsFastEnabled() {
        return this.isFastEnabled;
    }

    public String getIsRftEnabled() {
        return this.isRftEnabled;
    }

    public String getPayeeMobile() {
        return this.payeeMobile;
    }

    public String getTxnChannel() {
        return this.txnChannel;
    }

    public String getUnCensoredBeneficiaryAccountNo() {
        return this.unCensoredBeneficiaryAccountNo;
    }

    public void setBeneficiaryAccountNo(String beneficiaryAccountNo) {
        this.beneficiaryAccountNo = beneficiaryAccountNo;
    }

    public void setBeneficiaryBank(String beneficiaryBank) {
        this.beneficiaryBank = beneficiaryBank;
    }

    public void setBeneficiaryBankId(String beneficiaryBankId) {
        this.beneficiaryBankId = beneficiaryBankId;
    }

    public void setBeneficiaryBankLogo(String beneficiaryBankLogo) {
        this.beneficiaryBankLogo = beneficiaryBankLogo;
    }

    public void setBeneficiaryId(int beneficiaryId) {
        this.beneficiaryId = beneficiaryId;
    }

    public void setBeneficiaryMobileNo(String beneficiaryMobileNo) {
        this.beneficiaryMobileNo = beneficiaryMobileNo;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public void setIsBakongEnabled(String isBakongEnabled) {
        this.isBakongEnabled = isBakongEnabled;
    }

    public void setIsBankAccountBased(String isBankAccountBased) {
        this.isBankAccountBased = isBankAccountBased;
    }

    public void setIsFastEnabled(String isFastEnabled) {
        this.isFastEnabled = isFastEnabled;
    }

    public void setIsRftEnabled(String isRftEnabled) {
        this.isRftEnabled = isRftEnabled;
    }

    public void setPayeeMobile(String payeeMobile) {
        this.payeeMobile = payeeMobile;
    }

    public void setTxnChannel(String txnChannel) {
        this.txnChannel = txnChannel;
    }

    public void setUnCensoredBeneficiaryAccountNo(String unCensoredBeneficiaryAccountNo) {
        this.unCensoredBeneficiaryAccountNo = unCensoredBeneficiaryAccountNo;
    }
}
