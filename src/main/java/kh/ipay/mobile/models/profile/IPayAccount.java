/*
 * Describes one account by its numeric id, name, type and whether it is the primary one. The
 * accessors only read or write their fields.
 */
package kh.ipay.mobile.models.profile;

public class IPayAccount {
    /**
     * A primitive int, so it reads 0 until setIpayAccountId is called.
     */
    private int ipayAccountId;
    private String ipayAccountName;
    private String ipayAccountType;
    /**
     * Starts false. The class does nothing to ensure that only one account in a list has this set
     * to true.
     */
    private boolean primaryAccount;

    public int getIpayAccountId() {
        return ipayAccountId;
    }

    public String getIpayAccountName() {
        return ipayAccountName;
    }

    public String getIpayAccountType() {
        return ipayAccountType;
    }

    public boolean isPrimaryAccount() {
        return primaryAccount;
    }

    public void setIpayAccountId(int ipayAccountId) {
        this.ipayAccountId = ipayAccountId;
    }

    public void setIpayAccountName(String ipayAccountName) {
        this.ipayAccountName = ipayAccountName;
    }

    public void setIpayAccountType(String ipayAccountType) {
        this.ipayAccountType = ipayAccountType;
    }

    public void setPrimaryAccount(boolean primaryAccount) {
        this.primaryAccount = primaryAccount;
    }
}
