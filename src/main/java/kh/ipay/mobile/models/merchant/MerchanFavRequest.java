/*
 * Wraps the merchantUpid string carried in a merchant favourite check; it is null until set.
 */
package kh.ipay.mobile.models.merchant;

public class MerchanFavRequest {
    private String merchantUpid;

    public String getMerchantUpid() {
        return merchantUpid;
    }

    public void setMerchantUpid(String merchantUpid) {
        this.merchantUpid = merchantUpid;
    }


}
