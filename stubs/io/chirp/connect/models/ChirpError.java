/*
 * Stand-in for the Chirp Connect SDK's ChirpError (io.chirp.connect, not served). Only the members
 * the app calls: a code above 0 is an error, 0 means success.
 */
package io.chirp.connect.models;

public class ChirpError {

    private final int code;
    private final String message;

    public ChirpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
