/*
 * Identifies one favourite by utility account number and merchant id; the id defaults to 0 and the
 * account number stays null until set.
 */
package kh.ipay.mobile.models.merchant;

public class UtilityFavReq {


    private String utilityAccountNo;
    private int utilityMerchantId;

    public String getUtilityAccountNo() {
        return utilityAccountNo;
    }

    public int getUtilityMerchantId() {
        return utilityMerchantId;
    }

    public void setUtilityAccountNo(String utilityAccountNo) {
        this.utilityAccountNo = utilityAccountNo;
    }

    public void setUtilityMerchantId(int utilityMerchantId) {
        this.utilityMerchantId = utilityMerchantId;
    }
}
