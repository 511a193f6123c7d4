/*
 * Service exception whose fixed message reports that the server gave no response.
 */
package app.exception;

public class NoResponseException extends ServiceException {

    public NoResponseException(){
        super("no response from server");
    }
}
