/*
 * Holds the data for one one-time-code step: the code, a numeric verification id, a user name and
 * two attempt counters, each behind a plain getter and setter. No field is checked or derived from
 * another, so a caller can set any value.
 */
package kh.ipay.mobile.models.profile.selfUnlock;

import java.io.Serializable;

import kh.ipay.mobile.BaseEntity;

public class SelfOtpVerificaion extends BaseEntity implements Serializable {
    private int attemptsLeft;
    private String otp;
    private int otpVerificationId;
    /**
     * remainningAttempts is stored apart from attemptsLeft, and both are 0 until set.
     */
    private int remainningAttempts;
    private String username;


    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public String getOtp() {
        return otp;
    }

    public int getOtpVerificationId() {
        return otpVerificationId;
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

    public void setRemainningAttempts(int remainningAttempts) {
        this.remainningAttempts = remainningAttempts;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
