package kh.ipay.mobile.models.profile.selfUnlock;

import java.io.Serializable;

/**
 * Asks for an OTP to unlock a blocked user. The user's ID number goes in both nid and passport.
 * Serializable because it is passed to the SMS verification screen in an Intent.
 */
public class SelfUnlockOTP implements Serializable {

    private String username;
    private String nid;
    private String passport;
    private String phone;
    private String platform;

    public void setNid(String nid) {
        this.nid = nid;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
