/*
 * Carries the data for checking a one-time code: the code itself, a numeric verification id, a
 * user name, a platform and two attempt counters. Each field is a plain value behind a getter and
 * setter with no checks. Nothing here keeps the counters in step with each other or at zero or
 * above, so callers must supply sensible values.
 */
package kh.ipay.mobile.models.profile.newDeviceVerification;

import java.io.Serializable;

import kh.ipay.mobile.BaseEntity;

public class NewDeviceOTP extends BaseEntity implements Serializable {
    /**
     * Both int counters start at 0 until set, and setting attemptsLeft leaves remainningAttempts
     * as it was, and the reverse.
     */
    private int attemptsLeft;
    private String otp;
    private int otpVerificationId;
    private String username;
    private String platform;
    private int remainningAttempts;

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public String getOtp() {
        return otp;
    }

    public int getOtpVerificationId() {
        return otpVerificationId;
    }

    public String getPlatform() {
        return platform;
    }

    public int getRemainningAttempts() {
        return remainningAttempts;
    }

    public String getUsername() {
        return username;
    }

    public void setAttemptsLeft(int attemptsLeft) {
        this.attemptsLeft = attemptsLeft;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setOtpVerificationId(int otpVerificationId) {
        this.otpVerificationId = otpVerificationId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setRemainningAttempts(int remainningAttempts) {
        this.remainningAttempts = remainningAttempts;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
