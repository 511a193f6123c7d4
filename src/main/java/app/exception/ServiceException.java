/*
 * Checked base exception that every exception type here extends; it takes only a message.
 */
package app.exception;

public class ServiceException extends Exception{

    public ServiceException(String message){
        super(message);
    }
}
