/*
 * Groups two image paths with a latitude and longitude for a KYC update. Each field is a plain
 * string set independently, so any of them may be null when the request is built.
 */
package kh.ipay.mobile.models.profile;

public class KycUpdateRequest {
    private String kycImagePath;
    /**
     * Stored as text without any numeric or range check, like longitude.
     */
    private String latitude;
    private String longitude;
    private String nicImagePath;

    public String getKycImagePath() {
        return this.kycImagePath;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public String getNicImagePath() {
        return this.nicImagePath;
    }

    public void setKycImagePath(String kycImagePath) {
        this.kycImagePath = kycImagePath;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setNicImagePath(String nicImagePath) {
        this.nicImagePath = nicImagePath;
    }
}
