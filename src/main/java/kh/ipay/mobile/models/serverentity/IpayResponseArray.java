package kh.ipay.mobile.models.serverentity;

import response.ResponseArray;

/**
 * Matches IpayResponseObject except that it holds a ResponseArray. Both fields stay null until
 * set.
 */
public class IpayResponseArray {
    private String responseCode;
    private ResponseArray responseObject;

    public String getResponseCode() {
        return responseCode;
    }

    public ResponseArray getResponseObject() {
        return responseObject;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseObject(ResponseArray responseObject) {
        this.responseObject = responseObject;
    }
}
