package kh.ipay.mobile;

import java.io.Serializable;

/**
 * Common part of the server's answers to the OTP steps (new-device verification, self-unlock):
 * whether the step succeeded, its status word (such as "failed") and the message to show.
 * Filled by Gson from the JSON keys message, status and success.
 */
public class BaseEntity implements Serializable {
    private String message;
    private String status;
    private boolean success;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return success;
    }

}
