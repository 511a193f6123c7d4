package kh.ipay.mobile.models.bank;

/**
 * Session opened with the card service; its id is authenticated in the next step.
 */
public class CardSession {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
