/*
 * Describes one bank account linked to a profile: account number, bank, currency, nickname, logo,
 * review and status fields, and a unique id value named upid. Every accessor only reads or writes
 * its field, with no parsing or checking. The yes/no style flags are kept as strings rather than
 * booleans, so callers must compare their text and must allow for null.
 */
package kh.ipay.mobile.models.profile;

public class AssociatedBankAccount {
    private String accountNo;
    private String associatedDate;
    private String bank;
    private String currencyType;
    private String fullKycStatus;
    /**
     * Being a primitive int, this reads 0 until setId is called, so 0 cannot be told apart from an
     * id that was never set.
     */
    private int id;
    /**
     * This flag, isDefault and isVerified are strings, not booleans, so any value the source sends
     * is kept as received, including null.
     */
    private String isDba;
    private String isDefault;
    private String isVerified;
    private String logo;
    private String logoImagePath;
    private String nickname;
    /**
     * Kept apart from status, so an account can carry one value for its review and another for its
     * status.
     */
    private String reviewStatus;
    private String status;
    private String upid;

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAssociatedDate() {
        return associatedDate;
    }

    public void setAssociatedDate(String associatedDate) {
        this.associatedDate = associatedDate;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public String getFullKycStatus() {
        return fullKycStatus;
    }

    public void setFullKycStatus(String fullKycStatus) {
        this.fullKycStatus = fullKycStatus;
    }

    public int getId() {
        return id;
    }

    public String getIsDba() {
        return isDba;
    }

    public void setIsDba(String isDba) {
        this.isDba = isDba;
    }

    public String getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(String isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * Placed after the string getters, but it is the only way to change id from its starting value
     * of 0.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogoImagePath() {
        return this.logoImagePath;
    }

    public void setLogoImagePath(String logoImagePath) {
        this.logoImagePath = logoImagePath;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the raw string. A caller that treats a null result as "not default" has to decide
     * that for itself.
     */
    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public String getUpid() {
        return upid;
    }

    /**
     * Stores the value as given, with no format or length check.
     */
    public void setUpid(String upid) {
        this.upid = upid;
    }
}
