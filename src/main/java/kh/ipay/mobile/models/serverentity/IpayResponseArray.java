/*
 * Pairs a response code string with a Gson JsonArray. The array is kept as a raw JSON tree, not
 * mapped to a model class.
 */
package kh.ipay.mobile.models.serverentity;

import com.google.gson.JsonArray;

public class IpayResponseArray {
    private String responseCode;
    /**
     * null until setResponseObject is called; callers read elements straight from the Gson tree.
     */
    private JsonArray responseObject;

    public String getResponseCode() {
        return responseCode;
    }

    public JsonArray getResponseObject() {
        return responseObject;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseObject(JsonArray responseObject) {
        this.responseObject = responseObject;
    }
}
