/*
 * Sends the app's HTTP calls through its own Volley queue and hands results to each request's
 * ResponseListener as a body string and status code. execute checks connectivity, then sends
 * NORMAL requests as JSON with a bearer token. All other types go as form requests with basic
 * client credentials. Failures pass through handleError, which turns most of them into a synthetic
 * 200 response wrapping an error code and message. A 401 on a NORMAL request triggers a token
 * refresh. A successful refresh stores the new tokens and reruns the request; otherwise the
 * session is cleared and login opens.
 */
package app.network;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import api.ResponseListener;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import network.HttpMethod;
import network.RequestPriority;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.models.ids.LoginRequest;
import kh.ipay.mobile.models.ids.RefreshTokenRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.service.SSLRequestParams;
import kh.ipay.mobile.ui.profile.ActLogin;

import org.json.JSONException;
import org.json.JSONObject;

import device.DeviceInfo;

public class NetworkClient {

    /**
     * Used for strings, dialogs and starting activities; showUpdateDialog needs it to be an
     * Activity context for the dialog window to show.
     */
    private Context context;
    private IPayApplication app;
    private RequestQueue requestQueue;
    private final String tag = "VolleySSL";
    /**
     * True while a token refresh is outstanding; a 401 that arrives meanwhile starts no second
     * refresh.
     */
    private boolean refreshing = false;

    public NetworkClient(Context context) {

        this.context = context;

        this.app = (IPayApplication)context.getApplicationContext();

        // Cache capped at 1024 * 1024 bytes (1 MB) in the app's cache directory.
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(),1024 * 1024);

        // HurlStack with no URL rewriter and no custom socket factory, so HttpURLConnection's
        // default connection handling applies.
        HurlStack mHttpStack = new HurlStack(null,null);
        BasicNetwork network = new BasicNetwork(mHttpStack);
        requestQueue = new RequestQueue(cache,network);

        // start launches the cache and network dispatcher threads; without it, queued requests
        // never run.
        requestQueue.start();

    }


    /**
     * Every request gets DefaultRetryPolicy(0, 1, 1.0f): a 0 ms timeout, which HttpURLConnection
     * treats as no timeout, and one retry. Volley debug logging is switched on globally.
     */
    private void addToQueue(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        VolleyLog.DEBUG = true;
        requestQueue.add(request);
    }


    /**
     * Pair of body text and status code that the error and offline paths hand to the listener.
     */
    class ApiResult{
        private String message;
        private int code;

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }


    /**
     * Serializes an error inside a response object whose responseCode is "200" and returns it with
     * code 200. Callers therefore receive errors as normal 200 bodies and must read the embedded
     * error code. For example, ("503", msg) yields a 200 result whose body wraps an error carrying
     * 503 and msg.
     */
    private ApiResult buildErrorResult(String errorCode, String errorMessage) {
        ApiResult result = new ApiResult();
        IpayError error = new IpayError();
        error.setErrorCode(errorCode);
        error.setErrorMessage(errorMessage);
        Gson mapper = new Gson();
        IpayResponseObject responseObject = new IpayResponseObject();
        responseObject.setResponseCode("200");
        responseObject.setResponseObject((JsonObject) mapper.toJsonTree(error));
        String msg = mapper.toJson(responseObject);
        result.setCode(200);
        result.setMessage(msg);
        return result;
    }


    /**
     * Opens login as a new task and clears the existing back stack. The second setFlags replaces
     * the first, so only NEW_TASK and CLEAR_TASK take effect.
     */
    private void redirectToLogin(final Context context) {
        Intent intent = new Intent(context, ActLogin.class);
        intent.putExtra("try_me", "hide");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }


    /**
     * Posts the stored refresh token to the configured token URL as a REFRESH_TOKEN form request.
     * A usable reply saves both tokens to preferences and the device account, sets the new access
     * token on the original params, and runs them again. Any other outcome clears the session and
     * opens login.
     */
    private void refreshToken(final Context context, final SSLRequestParams params){

        SSLRequestParams tokenRequest = new SSLRequestParams();
        tokenRequest.setHttpMethod(HttpMethod.POST);
        tokenRequest.setReqType(RequestPriority.REFRESH_TOKEN);
        tokenRequest.setUrl(app.getPreferences().getTokenUrl());

        RefreshTokenRequest refreshToken = new RefreshTokenRequest();
        refreshToken.setRefresh_token(app.getPreferences().getRefreshToken());

        tokenRequest.setPair(refreshToken);


        tokenRequest.setListener(new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                // Cleared before anything else, so a later 401 can start a new refresh whatever
                // this one's outcome.
                refreshing = false;

                // Errors wrapped by handleError also arrive with code 200, so the access-token
                // check below is what separates a real token reply from an error body.
                if(responseCode==200 && app.getAccountManager(context).getAccounts()!=null) {
                    Gson mapper = new Gson();
                    IsLoginSuccess loginSuccess = mapper.fromJson(result,IsLoginSuccess.class);

                    if(loginSuccess.getAccess_token()!=null && DeviceInfo.getAccount(context.getApplicationContext())!=null){
                        app.getPreferences().setAccessToken(loginSuccess.getAccess_token());
                        app.getPreferences().setRefreshToken(loginSuccess.getRefresh_token());

                        app.getAccountManager(context).setAuthToken(DeviceInfo.getAccount(context.getApplicationContext()),DeviceInfo.AUTH_TOKEN_TYPE,loginSuccess.getAccess_token());
                        app.getAccountManager(context).setUserData(DeviceInfo.getAccount(context.getApplicationContext()),"refresh_token",loginSuccess.getRefresh_token());

                        // The rerun keeps the original type and listener, so the caller that hit
                        // the 401 is answered by the rerun.
                        params.setAccessToken(loginSuccess.getAccess_token());

                        // Retry the original request with the new token
                        execute(params);
                        return;
                    }
                }

                app.getPreferences().clearSession();
                redirectToLogin(context);

            }
        });
        execute(tokenRequest);

    }


    /**
     * Maps a Volley failure to a listener call. A 400 on login passes the server body and 400
     * through. 503 and 405 become a service-down error, while 524 and other statuses become a
     * server error tagged 524 or 999, each delivered as a 200 body. A 401 on a NORMAL request
     * starts a refresh instead of reporting. With no HTTP response, a message containing "Not
     * trusted" shows the update dialog; other failures report 999.
     */
    private void handleError(final SSLRequestParams params, VolleyError error) {
        ApiResult result;

        if (error.networkResponse != null) {
            int code = error.networkResponse.statusCode;

            // Login 400 bypasses wrapping, so the caller receives the token server's own body with
            // the real status code.
            if(params.getReqType()==RequestPriority.LOGIN_REQUEST && code==400){
                result = new ApiResult();
                result.setMessage(new String(error.networkResponse.data,StandardCharsets.UTF_8));
                params.getListener().onRequestComplete(result.getMessage(),code);
                return;
            }
            String msg;
            // 405 is grouped with 503 and reported under the error code 503.
            if (code == 503 || code == 405) {
                msg = context.getString(R.string.error_service_down_msg);
                result = buildErrorResult("503", msg);
            } else if (params.getReqType()==RequestPriority.NORMAL && code == 401) {
                // Only one token refresh runs at a time
                if(!refreshing){
                    refreshing = true;
                    refreshToken(context,params);
                }
                // No listener call here: the request that started the refresh is answered by its
                // rerun, and a 401 arriving mid-refresh is not answered.
                return;
            } else if(code == 524 ){
                msg = context.getString(R.string.error_server);
                result = buildErrorResult("524", msg);
            } else {
                msg = context.getString(R.string.error_server);
                result = buildErrorResult("999", msg);
            }

        } else {

            if(error.getMessage()!=null && error.getMessage().contains("Not trusted")){
                showUpdateDialog();
                return;
            }

            result = buildErrorResult("999", context.getString(R.string.error_server));
        }

        params.getListener().onRequestComplete(result.getMessage(), result.getCode());
    }


    /**
     * Shows a dialog that cannot be cancelled, reusing the logout confirm layout with the cancel
     * button hidden. The update button only opens the store and does not dismiss the dialog, so it
     * stays up.
     */
    private void showUpdateDialog(){
        final Dialog confirmDialog;
        confirmDialog = new Dialog(context);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.logout_confirm_dialog);
        confirmDialog.setCancelable(false);
        TextView tvTitle = (TextView) confirmDialog.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) confirmDialog.findViewById(R.id.tvMessage);
        Button btnOk = (Button) confirmDialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) confirmDialog.findViewById(R.id.btnCancel);

        btnCancel.setVisibility(View.GONE);
        btnOk.setText(context.getString(R.string.update));
        tvTitle.setText(context.getString(R.string.update_app_title));
        tvMessage.setText(context.getString(R.string.update_app_message_required));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
        confirmDialog.show();
    }

    /**
     * Tries the store app through the market scheme first, and falls back to the store's web page
     * when no activity handles that scheme.
     */
    private void openStore() {
        final String appPackageName = app.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    /**
     * Sends a form-encoded request authenticated with HTTP Basic using the stored client id and
     * secret. Success passes the raw body with code 200, and failures go through handleError.
     * Unlike the JSON path, it does not call app.onRequestFinished.
     */
    private void sendStringRequest(final SSLRequestParams params){

        // Volley's method constants are numbered GET, POST, PUT, DELETE and so on from 0, so
        // passing ordinal requires HttpMethod to declare its constants in that same order.
        StringRequest request = new StringRequest(
                params.getHttpMethod().ordinal(),
                params.getUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley hands over only the body, so success is reported as 200 whatever
                        // the actual success status was.
                        params.getListener().onRequestComplete(response, 200);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleError(params, error);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                // NO_WRAP: a line break in a header value makes the connection refuse the request.
                String user_pass = app.getPreferences().getClientId()+":"+app.getPreferences().getClientSecret();
                byte[] byte_user_pass = user_pass.getBytes();
                byte[] base64_byte_user_pass = Base64.encode(byte_user_pass, Base64.NO_WRAP);
                String auth_string = new String(base64_byte_user_pass);
                Map<String, String> params = new HashMap<>();

                params.put("Authorization", "Basic " + auth_string);
                params.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return params;
            }

            // Builds the form body by request type. Refresh sends grant_type refresh_token plus
            // the token. Login sends the password grant with username, password and scope "openid
            // device_" plus the device id, so id 42 gives "openid device_42". NO_TOKEN sends only
            // client_credentials, logout sends only token, and any other type sends an empty form.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> formParams = new HashMap<>();
                String keyName = "scope";
                String keyValue;
                if(params.getReqType() == RequestPriority.REFRESH_TOKEN){
                    // The pair must be the request class matching the type, or the cast throws
                    // while Volley builds the body.
                    RefreshTokenRequest tokenTmp = (RefreshTokenRequest) params.getPair();
                    formParams.put("grant_type","refresh_token");
                    keyName = "refresh_token";
                    keyValue = tokenTmp.getRefresh_token();
                } else if(params.getReqType() == RequestPriority.LOGIN_REQUEST){
                    try {
                        LoginRequest tokenTmp = (LoginRequest) params.getPair();

                        formParams.put("grant_type","password");
                        formParams.put("username",tokenTmp.getUsername());
                        formParams.put("password",tokenTmp.getPassword());
                        keyName = "scope";
                        keyValue = "openid device_"+tokenTmp.getDeviceId();
                    } catch (ClassCastException ex){
                        LoginRequest tokenTmp = (LoginRequest) params.getPair();

                        formParams.put("grant_type","password");
                        formParams.put("username",tokenTmp.getUsername());
                        formParams.put("password",tokenTmp.getPassword());
                        keyName = "scope";
                        keyValue = "openid device_"+tokenTmp.getDeviceId();
                    }
                }else if(params.getReqType() == RequestPriority.NO_TOKEN){
                    formParams.put("grant_type","client_credentials");
                    return formParams;
                } else if(params.getReqType() == RequestPriority.LOGOUT_REQUEST){
                    RefreshTokenRequest tokenTmp = (RefreshTokenRequest) params.getPair();
                    keyName = "token";
                    keyValue = tokenTmp.getRefresh_token();
                } else {
                    return formParams;
                }

                // Shared tail for refresh, login and logout, adding the one type-specific key
                // chosen above.
                formParams.put(keyName,keyValue);
                return formParams;
            }

        };

        addToQueue(request);


    }


    /**
     * Serializes the pair with Gson and sends it as a JSON body with a Bearer token header; a null
     * pair sends no body. Success delivers the response JSON as text with code 200. Success and
     * failure both call app.onRequestFinished after the listener. A JSONException while building
     * the body reports a 999 error at once instead of queueing.
     */
    private void sendJsonRequest(final SSLRequestParams params){

        JSONObject obj;
        try {

            String str = null;
            if(params.getPair()!=null) {
                Gson mapper = new Gson();
                try {
                    str = mapper.toJson(params.getPair());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A pair that serializes to a JSON array or a primitive fails here with
                // JSONException and ends in the 999 report below.
                obj = new JSONObject(str);
            }else{
                obj = null;
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    params.getHttpMethod().ordinal(),
                    params.getUrl(),
                    obj,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            String result = response.toString();
                            params.getListener().onRequestComplete(result, 200);
                            app.onRequestFinished();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            handleError(params, error);
                            app.onRequestFinished();
                        }
                    })
            {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> req_headers = new HashMap<>();
                    // The token comes from params, which refreshToken updates before it reruns a
                    // request.
                    req_headers.put("Authorization", "Bearer " + params.getAccessToken());
                    req_headers.put("Content-Type","application/json; charset=utf8");
                    return req_headers;
                }
            };

            addToQueue(request);

        } catch (JSONException e) {
            ApiResult result = buildErrorResult("999", context.getString(R.string.error_server));
            params.getListener().onRequestComplete(result.getMessage(), result.getCode());
        }

    }


    /**
     * Entry point for all requests. Offline, it reports a synthetic 504 error, delivered with code
     * 200, without queueing. Online, it encodes whitespace in the URL, then routes NORMAL requests
     * to the JSON path and every other type to the form path. Queued results reach the listener
     * later, on the main thread, through Volley's default delivery.
     */
    public void execute(SSLRequestParams params) {
        if(app.getConnectionDetector(context).isConnected()) {
            // Each whitespace run becomes one %20 and nothing else is encoded; for example,
            // "pay/bill  list" becomes "pay/bill%20list".
            params.setUrl(params.getUrl().replaceAll("\\s+", "%20"));
            if(params.getReqType() == RequestPriority.NORMAL){
                sendJsonRequest(params);
            } else {
                sendStringRequest(params);
            }


        } else {
            ApiResult result = buildErrorResult("504","No internet connection found. Please check your connection or try again.");
            params.getListener().onRequestComplete(result.getMessage(),result.getCode());
        }
    }


}
