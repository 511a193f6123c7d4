package kh.ipay.mobile.models.serverentity;

import response.ResponseObject;

/**
 * Pairs a text responseCode with a ResponseObject. Neither is checked here, so either may be null
 * when read.
 */
public class IpayResponseObject {

    private String responseCode;
    private ResponseObject responseObject;

    public String getResponseCode() {
        return responseCode;
    }

    public ResponseObject getResponseObject() {
        return responseObject;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseObject(ResponseObject responseObject) {
        this.responseObject = responseObject;
    }
}
