/*
 * Pairs a response code string with a Gson JsonObject. The object is kept as a raw JSON tree, not
 * mapped to a model class.
 */
package kh.ipay.mobile.models.serverentity;

import com.google.gson.JsonObject;

public class IpayResponseObject {

    private String responseCode;
    /**
     * null until setResponseObject is called; callers read members straight from the Gson tree by
     * name.
     */
    private JsonObject responseObject;

    public String getResponseCode() {
        return responseCode;
    }

    public JsonObject getResponseObject() {
        return responseObject;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseObject(JsonObject responseObject) {
        this.responseObject = responseObject;
    }
}
