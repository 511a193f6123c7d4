/*
 * Limit-request variant adding the payer and a utility merchant string to the transaction type and
 * currency inherited from TransLimitObj.
 */
package kh.ipay.mobile.models.payment;

public class TransLimitUtility extends TransLimitObj {
    String payer;
    String utilityMerchant;

    public String getPayer() {
        return this.payer;
    }

    public String getUtilityMerchant() {
        return this.utilityMerchant;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public void setUtilityMerchant(String utilityMerchant) {
        this.utilityMerchant = utilityMerchant;
    }
}
