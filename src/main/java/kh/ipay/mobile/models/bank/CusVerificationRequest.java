/*
 * Holds a birth date, gender, legal number and phone as Strings, with no format checks on any of
 * them.
 */
package kh.ipay.mobile.models.bank;

public class CusVerificationRequest {
    /**
     * The date is text, so its format is whatever the caller supplies; nothing here parses it.
     */
    private String birth_date;
    private String gender;
    private String legal_number;
    private String phone;

    public String getBirth_date() {
        return birth_date;
    }

    public String getGender() {
        return gender;
    }

    public String getLegal_number() {
        return legal_number;
    }

    public String getPhone() {
        return phone;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLegal_number(String legal_number) {
        this.legal_number = legal_number;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
