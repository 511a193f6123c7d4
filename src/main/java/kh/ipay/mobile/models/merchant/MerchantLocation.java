package kh.ipay.mobile.models.merchant;

/**
 * A merchant branch placed on the map. Latitude and longitude are text and are parsed by the map
 * screen; the branch name may be null.
 */
public class MerchantLocation {

    private int merchantId;
    private String merchantName;
    private int merchantBranchId;
    private String merchantBranchName;
    private String latitude;
    private String longitude;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getMerchantBranchId() {
        return merchantBranchId;
    }

    public String getMerchantBranchName() {
        return merchantBranchName;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }
}
