/*
 * Holds the settings for one outgoing request as a mutable bag: the target url, two tokens, an EMV
 * string, the HTTP method, a priority, a result listener and an untyped extra value. No
 * constructor sets anything, so every field reads null until its setter runs. The setters store
 * values as given, without checks.
 */
package kh.ipay.mobile.models.service;

import network.HttpMethod;
import network.RequestPriority;

import api.ResponseListener;

public class SSLRequestParams {

    /**
     * These fields are package-private, so other classes in this package can read and write them
     * directly without going through the accessors below.
     */
    String url;
    String accessToken;
    String emvString;
    String paymentToken;
    ResponseListener listener;
    HttpMethod httpMethod;

    RequestPriority     reqType;

    /**
     * Typed as Object, so a caller of getPair must cast the value back to whatever type was stored
     * with setPair.
     */
    Object          pair ;

    public String getAccessToken() {
        return accessToken;
    }

    public String getEmvString() {
        return emvString;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public ResponseListener getListener() {
        return listener;
    }

    public Object getPair() {
        return pair;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public RequestPriority getReqType() {
        return reqType;
    }

    public String getUrl() {
        return url;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setEmvString(String emvString) {
        this.emvString = emvString;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void setPair(Object pair) {
        this.pair = pair;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public void setReqType(RequestPriority reqType) {
        this.reqType = reqType;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
