/*
 * Carries one advertisement path string, which stays null until setAdPath assigns it.
 */
package kh.ipay.mobile.models.dynamicui;

public class AdvertisementResponse {
    private String adPath;

    public String getAdPath() {
        return this.adPath;
    }

    public void setAdPath(String adPath) {
        this.adPath = adPath;
    }
}
