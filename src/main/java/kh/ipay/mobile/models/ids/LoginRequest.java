package kh.ipay.mobile.models.ids;

/**
 * Credentials of a password grant; the device id goes into the requested scope.
 */
public class LoginRequest {
    private String username;
    private String password;
    private String deviceId;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
