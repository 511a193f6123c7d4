/*
 * Wraps one string of result data, paired with a platform value that is set once.
 */
package kh.ipay.mobile.models.play_integrity;

public class SafetyNetResult {
    private String data;
    /**
     * Fixed at "Android" because the class has no setter for it.
     */
    private String platform = "Android";

    public String getData() {
        return this.data;
    }

    public String getPlatform() {
        return this.platform;
    }

    public void setData(String data) {
        this.data = data;
    }
}
