/*
 * Request body for a new customer's sign-up, filled only through setters and sent as a whole.
 * Unset string fields stay null, while referrerId as an int can never be null.
 */
package kh.ipay.mobile.models.profile;

/**
 * Sign-up of a new customer. The image paths are the keys of images uploaded before the request.
 * referrerId is 0 when the user came without a referral code.
 */
public class RegisterCustomerPojo {

    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private String mobileNo;
    private String nic;
    private String passport;
    private String kycImagePath;
    private String nicImagePath;
    private String profilePicPath;
    /**
     * Coordinates are kept as text, so the caller chooses their format and precision.
     */
    private String latitude;
    private String longitude;
    /**
     * An int that defaults to 0, so not calling setReferrerId already gives the value used for no
     * referral.
     */
    private int referrerId;
    /**
     * Identifies the device the account is created from.
     */
    private String deviceId;

    /**
     * The class has setters only, so nothing in the app reads these values back after they are
     * set.
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setKycImagePath(String kycImagePath) {
        this.kycImagePath = kycImagePath;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public void setNic(String nic) {
        this.nic = nic;
    }

    public void setNicImagePath(String nicImagePath) {
        this.nicImagePath = nicImagePath;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProfilePicPath(String profilePicPath) {
        this.profilePicPath = profilePicPath;
    }

    public void setReferrerId(int referrerId) {
        this.referrerId = referrerId;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
