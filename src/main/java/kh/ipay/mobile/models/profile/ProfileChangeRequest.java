/*
 * Request body for a profile update, filled through setters and then sent as a whole. Only
 * profilePic can be read back, which lets a caller check whether a new picture key was set before
 * sending.
 */
package kh.ipay.mobile.models.profile;

/**
 * Update of the user's profile. The three image fields hold the keys of images uploaded before
 * the request and stay null when the image was not changed.
 */
public class ProfileChangeRequest {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    /**
     * Primitive booleans default to false, so a caller that leaves a setter uncalled sends "no
     * notifications" rather than leaving the preference unset.
     */
    private boolean notifyViaEmail;
    private boolean notifyViaSms;
    private String passport;
    private String nic;
    /**
     * Coordinates are kept as text, so the caller chooses their format and precision.
     */
    private String latitude;
    private String longitude;
    private String nicImagePath;
    private String kycImage;
    private String profilePic;

    /**
     * The one getter; it returns null until setProfilePic is called.
     */
    public String getProfilePic() {
        return profilePic;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setKycImage(String kycImage) {
        this.kycImage = kycImage;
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

    public void setNic(String nic) {
        this.nic = nic;
    }

    public void setNicImagePath(String nicImagePath) {
        this.nicImagePath = nicImagePath;
    }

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

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }
}
