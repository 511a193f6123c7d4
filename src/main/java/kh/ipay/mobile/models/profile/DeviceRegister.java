package kh.ipay.mobile.models.profile;

/**
 * Registers this device for the logged-in user: its ids, the push token for notifications and the
 * public key the server uses for OTP encryption.
 */
public class DeviceRegister {

    private String deviceId;
    private String deviceName;
    private String jpDeviceId;
    private String platform;
    private String publicKey;
    private String pushToken;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setJpDeviceId(String jpDeviceId) {
        this.jpDeviceId = jpDeviceId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
