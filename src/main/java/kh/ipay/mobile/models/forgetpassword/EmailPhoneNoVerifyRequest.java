package kh.ipay.mobile.models.forgetpassword;

/**
 * Identifies a user for a password reset by user name, phone and either a national id (nid)
 * or a passport number.
 */
public class EmailPhoneNoVerifyRequest {
    private String username;
    private String phone;
    private String nid;
    private String passport;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public void setPassport(String passport) {
        this.passport = passport;
    }
}
