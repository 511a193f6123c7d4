/*
 * Wraps a single ContactResponse under responseObject, which stays null until setResponseObject is
 * called.
 */
package kh.ipay.mobile.models.share;

public class ResponseAll {

    private ContactResponse responseObject;

    public ContactResponse getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(ContactResponse responseObject) {
        this.responseObject = responseObject;
    }
    
}
