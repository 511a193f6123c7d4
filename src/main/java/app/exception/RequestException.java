/*
 * Service exception built only from a message, adding no fields or overrides.
 */
package app.exception;

public class RequestException extends ServiceException {

    public RequestException(String message) {
        super(message);
    }
}
