/*
 * Pairs a merchant identifier string with a nickname. Both start as null and are stored and
 * returned unchanged, with no validation.
 */
package kh.ipay.mobile.models.favourite;

public class MerchantFavRequest {
    private String merchantUpid;
    private String nickname;

    public String getMerchantUpid() {
        return this.merchantUpid;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setMerchantUpid(String merchantUpid) {
        this.merchantUpid = merchantUpid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
