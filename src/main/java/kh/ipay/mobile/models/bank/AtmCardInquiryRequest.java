/*
 * Pairs a customer number with a session id as the input of a card inquiry; both are plain Strings
 * set and read without checks.
 */
package kh.ipay.mobile.models.bank;

public class AtmCardInquiryRequest {
    private String customerNo;
    private String sessionId;

    public String getCustomerNo() {
        return customerNo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
