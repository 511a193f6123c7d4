/*
 * Callback that receives a finished request's response body and status code.
 */
package api;

public interface ResponseListener {
    void onRequestComplete(String response, int code);
}
