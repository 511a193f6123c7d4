/*
 * Service exception that only passes its message on to the base class.
 */
package app.exception;

public class ValidationException extends ServiceException {

    public ValidationException(String message) {
        super(message);
    }
}
