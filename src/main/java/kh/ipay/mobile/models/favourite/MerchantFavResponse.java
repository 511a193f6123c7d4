/*
 * Describes one saved merchant favourite: numeric favourite and merchant ids, plus text code,
 * name, identifier, reference code and two logo strings.
 */
package kh.ipay.mobile.models.favourite;

public class MerchantFavResponse {
    /**
     * favouriteId and merchantId are ints that default to 0, so an unset id reads as 0.
     */
    private int favouriteId;
    private String logoImagePath;
    private String merchantCode;
    private int merchantId;
    /**
     * merchantLogo and logoImagePath are separate fields and neither setter fills the other, so a
     * caller reading one cannot rely on the other being set.
     */
    private String merchantLogo;
    private String merchantName;
    /**
     * merchantUpid is a String here, as is the field of the same name in MerchantFavRequest, so
     * the value passes between the two without conversion.
     */
    private String merchantUpid;
    private String referenceCode;

    public int getFavouriteId() {
        return this.favouriteId;
    }

    public String getLogoImagePath() {
        return this.logoImagePath;
    }

    public String getMerchantCode() {
        return this.merchantCode;
    }

    public int getMerchantId() {
        return this.merchantId;
    }

    public String getMerchantLogo() {
        return this.merchantLogo;
    }

    public String getMerchantName() {
        return this.merchantName;
    }

    public String getMerchantUpid() {
        return this.merchantUpid;
    }

    public String getReferenceCode() {
        return this.referenceCode;
    }

    public void setFavouriteId(int favouriteId) {
        this.favouriteId = favouriteId;
    }

    public void setLogoImagePath(String logoImagePath) {
        this.logoImagePath = logoImagePath;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantLogo(String merchantLogo) {
        this.merchantLogo = merchantLogo;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setMerchantUpid(String merchantUpid) {
        this.merchantUpid = merchantUpid;
    }

    public void setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
    }
}
