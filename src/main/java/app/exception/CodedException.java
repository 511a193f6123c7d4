/*
 * Service exception carrying a numeric error code that toString puts before the standard exception
 * text.
 */
package app.exception;

public class CodedException extends ServiceException{

    private final int errorCode;

    public CodedException(int errorCode, String message){
        super(message);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + super.toString();
    }
}
