/*
 * Mutable holder for five text values of a contact request: comment, contact method, email, phone
 * number and reason, each read and written through a plain getter and setter pair.
 */
package kh.ipay.mobile.models.contact_ipay;

public class ContactIpayRequest {
    private String comment;
    private String contactMethod;
    private String email;
    private String phoneNumber;
    private String reason;

    public String getComment() {
        return this.comment;
    }

    public String getContactMethod() {
        return this.contactMethod;
    }

    public String getEmail() {
        return this.email;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getReason() {
        return this.reason;
    }

    /**
     * No setter checks its input, so null, empty or badly formed email and phone strings are
     * stored as given and returned unchanged by the getters.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setContactMethod(String contactMethod) {
        this.contactMethod = contactMethod;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
