package kh.ipay.mobile.models.play_integrity;

/**
 * The server's verdict on a Play Integrity token. devIntgStatus is "Y" when the device passed; any
 * other value, or none, means it did not.
 */
public class PlayIntegrityResponse {

    private String devIntgStatus;

    public String getDevIntgStatus() {
        return devIntgStatus;
    }
}
