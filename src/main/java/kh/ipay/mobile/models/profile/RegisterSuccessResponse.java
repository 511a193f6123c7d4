package kh.ipay.mobile.models.profile;

/**
 * Answer to a registration step; message is the text to show the user.
 */
public class RegisterSuccessResponse {

    private String message;

    public String getMessage() {
        return message;
    }
}
