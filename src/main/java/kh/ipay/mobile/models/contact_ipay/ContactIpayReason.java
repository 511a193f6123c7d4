package kh.ipay.mobile.models.contact_ipay;

/**
 * One reason a user can choose when contacting iPay.
 */
public class ContactIpayReason {
    private String reason;

    public String getReason() {
        return reason;
    }
}
