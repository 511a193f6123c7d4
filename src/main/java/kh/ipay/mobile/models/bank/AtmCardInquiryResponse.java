/*
 * Echoes the customer number and session id alongside a list of Card objects.
 */
package kh.ipay.mobile.models.bank;

import java.util.ArrayList;

public class AtmCardInquiryResponse {
    private String customerNo;
    private String sessionId;
    /**
     * Package-private, and the getter returns this same list, so changes callers make to it reach
     * this response; null until set.
     */
    ArrayList<Card> cards;

    public ArrayList<Card> getCards() {
        return cards;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setCards(ArrayList<Card> cards) {
        this.cards = cards;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
