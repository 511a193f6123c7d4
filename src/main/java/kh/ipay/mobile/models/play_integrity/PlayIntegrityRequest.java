/*
 * Carries an integrity token together with its platform, request id and a fixed app type. Callers
 * fill the first three through the setters; no field is checked or required here.
 */
package kh.ipay.mobile.models.play_integrity;

public class PlayIntegrityRequest {
    private String integrityToken;
    private String platform;
    private String requestId;
    /**
     * Starts as "C" and has neither a getter nor a setter in this class, so no method here changes
     * it.
     */
    private String appType = "C";

    public String getIntegrityToken() {
        return this.integrityToken;
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public void setIntegrityToken(String integrityToken) {
        this.integrityToken = integrityToken;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
