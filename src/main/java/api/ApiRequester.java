package api;

import android.content.Context;

import app.network.NetworkClient;

import constants.HttpMethod;
import constants.RequestPriority;

import kh.ipay.mobile.models.service.SSLRequestParams;

/**
 * Thin wrappers that pack one request into SSLRequestParams and pass it to execute.
 */
public class ApiRequester extends NetworkClient {

    public ApiRequester(Context mContext) {
        super(mContext);
    }

    /**
     * GET and DELETE always use NORMAL priority. POST and PUT take the caller's priority.
     */
    public void delete(Object requestTag, final String url, String accessToken,
                       final ResponseListener listener) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(RequestPriority.NORMAL);
        params.setHttpMethod(HttpMethod.DELETE);

        execute(params);
    }

    public void get(Object requestTag, final String url, String accessToken,
                    final ResponseListener listener) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(RequestPriority.NORMAL);
        params.setHttpMethod(HttpMethod.GET);

        execute(params);
    }

    public void post(Object requestTag, final String url, String accessToken,
                     final ResponseListener listener, RequestPriority priority) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(priority);
        params.setHttpMethod(HttpMethod.POST);

        execute(params);
    }

    /**
     * pType decides where value goes: the payment token for "paymentToken", the EMV string for
     * "emvString", ignoring case. Any other pType sends no value.
     */
    public void postWithPayment(Object requestTag, final String url, String accessToken,
                                final ResponseListener listener, RequestPriority priority, String value, String pType) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(priority);
        params.setHttpMethod(HttpMethod.POST);

        if ("paymentToken".equalsIgnoreCase(pType)) {
            params.setPaymentToken(value);
        } else if ("emvString".equalsIgnoreCase(pType)) {
            params.setEmvString(value);
        }

        execute(params);
    }

    public void put(Object requestTag, final String url, String accessToken,
                    final ResponseListener listener, RequestPriority priority) {
        SSLRequestParams params = new SSLRequestParams();
        params.setPair(requestTag);
        params.setUrl(url);
        params.setAccessToken(accessToken);
        params.setListener(listener);
        params.setReqType(priority);
        params.setHttpMethod(HttpMethod.PUT);

        execute(params);
    }
}
