package kh.ipay.mobile.models.bank;

/**
 * A reason a card can be suspended for: the code sent back with the request and the text
 * shown to the user.
 */
public class CardSuspedReason {
    private String code;
    private String reason;

    public String getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
