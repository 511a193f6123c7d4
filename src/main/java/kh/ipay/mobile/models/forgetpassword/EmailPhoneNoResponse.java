package kh.ipay.mobile.models.forgetpassword;

/**
 * Contact and identity document on record for a user name, used to verify the user before
 * a password reset. documentType tells whether documentNumber is a national id or a passport.
 */
public class EmailPhoneNoResponse {
    private String phone;
    private String documentNumber;
    private String documentType;

    public String getPhone() {
        return phone;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public String getDocumentType() {
        return documentType;
    }
}
