/*
 * Collects the values for saving a fund transfer favourite: a beneficiary id and name, a payee
 * account number, bank id and mobile, a nickname, a channel string and two text flags.
 */
package kh.ipay.mobile.models.favourite;

public class FundtransferFavRequest {
    /**
     * beneficiaryId and payeeBankId are ints that start at 0, so an id that was never set reads as
     * 0 rather than as missing.
     */
    private int beneficiaryId;
    private String beneficiaryName;
    /**
     * Both is... flags are plain Strings. Nothing here checks that they agree with which of
     * beneficiaryId or payeeAccountNo is filled.
     */
    private String isBeneficiaryAccNo;
    private String isTxnViaBeneficiaryId;
    private String nickname;
    private String payeeAccountNo;
    private int payeeBankId;
    private String payeeMobile;
    /**
     * Values are stored without validation, so a null channel or nickname is held and returned as
     * null.
     */
    private String txnChannel;

    public int getBeneficiaryId() {
        return this.beneficiaryId;
    }

    public String getBeneficiaryName() {
        return this.beneficiaryName;
    }

    public String getIsBeneficiaryAccNo() {
        return this.isBeneficiaryAccNo;
    }

    public String getIsTxnViaBeneficiaryId() {
        return this.isTxnViaBeneficiaryId;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getPayeeAccountNo() {
        return this.payeeAccountNo;
    }

    public int getPayeeBankId() {
        return this.payeeBankId;
    }

    public String getPayeeMobile() {
        return this.payeeMobile;
    }

    public String getTxnChannel() {
        return this.txnChannel;
    }

    public void setBeneficiaryId(int beneficiaryId) {
        this.beneficiaryId = beneficiaryId;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public void setIsBeneficiaryAccNo(String isBeneficiaryAccNo) {
        this.isBeneficiaryAccNo = isBeneficiaryAccNo;
    }

    public void setIsTxnViaBeneficiaryId(String isTxnViaBeneficiaryId) {
        this.isTxnViaBeneficiaryId = isTxnViaBeneficiaryId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPayeeAccountNo(String payeeAccountNo) {
        this.payeeAccountNo = payeeAccountNo;
    }

    public void setPayeeBankId(int payeeBankId) {
        this.payeeBankId = payeeBankId;
    }

    public void setPayeeMobile(String payeeMobile) {
        this.payeeMobile = payeeMobile;
    }

    public void setTxnChannel(String txnChannel) {
        this.txnChannel = txnChannel;
    }
}
