package kh.ipay.mobile.models.bank;

/**
 * Card-service session id. Sent as the body of the session authentication request, and read
 * back from its response for the card inquiry.
 */
public class AuthSessionRequest {
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
