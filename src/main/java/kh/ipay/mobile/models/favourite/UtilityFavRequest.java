/*
 * Holds the values for saving a utility favourite: a numeric utility merchant id, a customer
 * account number, a nickname and a text flag.
 */
package kh.ipay.mobile.models.favourite;

public class UtilityFavRequest {
    /**
     * A String flag, so any text or null is accepted.
     */
    private String isUtilityAccountChangable;
    private String nickname;
    private String utilityCustAccountNo;
    /**
     * Defaults to 0 if never set. The matching id in UtilityMerchantFavResponse is also an int, so
     * the value copies across directly.
     */
    private int utilityMerchantId;

    public String getIsUtilityAccountChangable() {
        return this.isUtilityAccountChangable;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getUtilityCustAccountNo() {
        return this.utilityCustAccountNo;
    }

    public int getUtilityMerchantId() {
        return this.utilityMerchantId;
    }

    public void setIsUtilityAccountChangable(String isUtilityAccountChangable) {
        this.isUtilityAccountChangable = isUtilityAccountChangable;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUtilityCustAccountNo(String utilityCustAccountNo) {
        this.utilityCustAccountNo = utilityCustAccountNo;
    }

    public void setUtilityMerchantId(int utilityMerchantId) {
        this.utilityMerchantId = utilityMerchantId;
    }
}
