/*
 * Stores a customer's profile: identity and contact details, identity-document and KYC image paths
 * with their statuses and remarks, location as text, notification choices and account state. All
 * fields are reached only through matching getters and setters, none of which validate or convert.
 * The class implements Serializable, so an instance can go through standard Java object
 * serialization, with every field included.
 */
package kh.ipay.mobile.models.profile;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class's structure. Adding,
 * removing or retyping a field changes that id, and the JVM then refuses to deserialize instances
 * written before the change.
 */
public class Customer implements Serializable {
    /**
     * Kept as a string rather than a boolean, like isAfterSelfUnlock, so the caller decides what
     * each text value means.
     */
    private String accountRecoveryEnabled;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int customerId;
    private String dbaStatus;
    private String email;
    private String firstName;
    private String isAfterSelfUnlock;
    private String kycImagePath;
    private String kycImageRemark;
    private String kycImageStatus;
    private String kycStatus;
    private String lastActiveDevice;
    private String lastName;
    /**
     * Latitude and longitude are strings that are never parsed, so a malformed value is stored
     * without error.
     */
    private String latitude;
    private String longitude;
    private String nic;
    private String nicImagePath;
    private String nicImageRemark;
    private String nicImageStatus;
    /**
     * Both notification flags are primitive booleans that start false. Unlike the string flags,
     * they can never be null.
     */
    private boolean notifyViaEmail;
    private boolean notifyViaSms;
    private String passport;
    private String phone;
    private String preferredLanguage;
    private String profilePic;
    private String status;

    public String getAccountRecoveryEnabled() {
        return accountRecoveryEnabled;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getDbaStatus() {
        return dbaStatus;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getIsAfterSelfUnlock() {
        return isAfterSelfUnlock;
    }

    public String getKycImagePath() {
        return kycImagePath;
    }

    public String getKycImageRemark() {
        return kycImageRemark;
    }

    public String getKycImageStatus() {
        return kycImageStatus;
    }

    public String getKycStatus() {
        return this.kycStatus;
    }

    public String getLastActiveDevice() {
        return lastActiveDevice;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public String getNic() {
        return nic;
    }

    public String getNicImagePath() {
        return nicImagePath;
    }

    public String getNicImageRemark() {
        return nicImageRemark;
    }

    public String getNicImageStatus() {
        return nicImageStatus;
    }

    public String getPassport() {
        return passport;
    }

    public String getPhone() {
        return phone;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Follows the "is" prefix used for boolean getters, while the string flags keep the "get"
     * prefix.
     */
    public boolean isNotifyViaEmail() {
        return notifyViaEmail;
    }

    public boolean isNotifyViaSms() {
        return notifyViaSms;
    }

    public void setAccountRecoveryEnabled(String accountRecoveryEnabled) {
        this.accountRecoveryEnabled = accountRecoveryEnabled;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setDbaStatus(String dbaStatus) {
        this.dbaStatus = dbaStatus;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setIsAfterSelfUnlock(String isAfterSelfUnlock) {
        this.isAfterSelfUnlock = isAfterSelfUnlock;
    }

    public void setKycImagePath(String kycImagePath) {
        this.kycImagePath = kycImagePath;
    }

    public void setKycImageRemark(String kycImageRemark) {
        this.kycImageRemark = kycImageRemark;
    }

    public void setKycImageStatus(String kycImageStatus) {
        this.kycImageStatus = kycImageStatus;
    }

    public void setKycStatus(String kycStatus) {
        this.kycStatus = kycStatus;
    }

    public void setLastActiveDevice(String lastActiveDevice) {
        this.lastActiveDevice = lastActiveDevice;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Accepts any text, including null. Nothing checks that it is a number or that it lies within
     * plus or minus 90.
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setNic(String nic) {
        this.nic = nic;
    }

    public void setNicImagePath(String nicImagePath) {
        this.nicImagePath = nicImagePath;
    }

    public void setNicImageRemark(String nicImageRemark) {
        this.nicImageRemark = nicImageRemark;
    }

    public void setNicImageStatus(String nicImageStatus) {
        this.nicImageStatus = nicImageStatus;
    }

    /**
     * Changes only this in-memory object. The class contains no code that sends the new value
     * anywhere.
     */
    public void setNotifyViaEmail(boolean notifyViaEmail) {
        this.notifyViaEmail = notifyViaEmail;
    }

    public void setNotifyViaSms(boolean notifyViaSms) {
        this.notifyViaSms = notifyViaSms;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    /**
     * Overwrites the status without checking which values are allowed or which transitions are
     * valid.
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
