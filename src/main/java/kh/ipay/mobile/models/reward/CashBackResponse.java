package kh.ipay.mobile.models.reward;

/**
 * Answer to a cash-back request; message is the text to show.
 */
public class CashBackResponse {

    private String message;

    public String getMessage() {
        return message;
    }
}
