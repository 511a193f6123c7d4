/*
 * Serializable response to a term check, holding a status code, a message and fdRate. All three
 * are strings stored and returned as given, and any field left unset reads as null.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class ValidateTermResponse implements Serializable {

    private String fdRate, message, statusCode;

    public String getFdRate() {
        return fdRate;
    }

    public String getMessage() {
        return message;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setFdRate(String fdRate) {
        this.fdRate = fdRate;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
}
