/*
 * Service exception that adds nothing beyond a message-only constructor to its base.
 */
package app.exception;

public class ResponseException extends ServiceException {

    public ResponseException(String message) {
        super(message);
    }
}
