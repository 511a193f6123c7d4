/*
 * Groups an icon type string with three optional payloads: an advertisement, a merchant and a
 * utility merchant object, each set and read on its own.
 */
package kh.ipay.mobile.models.dynamicui;

import kh.ipay.mobile.models.merchant.MerchantResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;

public class DynamicIcon {
    private AdvertisementResponse advertisementResponse;
    /**
     * Nothing ties iconType to which payload is filled, and all four fields are stored
     * independently, so any mix is possible, including all of them null.
     */
    private String iconType;
    private MerchantResponse merchantResponse;
    /**
     * The accessor pair for this field takes and returns UtilityMerchantRequest, so callers work
     * with that type here.
     */
    private UtilityMerchantRequest utilityMerchantResponse;

    public AdvertisementResponse getAdvertisementResponse() {
        return this.advertisementResponse;
    }

    public String getIconType() {
        return this.iconType;
    }

    public MerchantResponse getMerchantResponse() {
        return this.merchantResponse;
    }

    public UtilityMerchantRequest getUtilityMerchantResponse() {
        return this.utilityMerchantResponse;
    }

    public void setAdvertisementResponse(AdvertisementResponse advertisementResponse) {
        this.advertisementResponse = advertisementResponse;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public void setMerchantResponse(MerchantResponse merchantResponse) {
        this.merchantResponse = merchantResponse;
    }

    public void setUtilityMerchantResponse(UtilityMerchantRequest utilityMerchantResponse) {
        this.utilityMerchantResponse = utilityMerchantResponse;
    }
}
