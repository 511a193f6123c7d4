/*
 * Carries an account value with its bank code, numeric bank id and network as one object, through
 * plain getters and setters that do no checking.
 */
package kh.ipay.mobile.models.bank;

public class AccountValidation {

    /**
     * These fields have no access modifier, so classes in this package can read and set them
     * directly, bypassing the setters.
     */
    String account;
    String bankCode;
    int bankId;
    String network;

    public String getAccount() {
        return account;
    }

    public String getBankCode() {
        return bankCode;
    }

    public int getBankId() {
        return bankId;
    }

    public String getNetwork() {
        return network;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setBankId(int bankId) {
        this.bankId = bankId;
    }

    public void setNetwork(String network) {
        this.network = network;
    }
}
