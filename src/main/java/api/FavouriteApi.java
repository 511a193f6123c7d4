/*
 * Each public method gets the application from the context, builds a URL from the session and
 * sends the session's auth token with the request. Every request goes through the same listener.
 * Adding posts to the payee type's list URL; updating, deleting and reading address a single
 * favourite under that URL. The listener turns the raw body and HTTP code into one envelope with a
 * non-null response code, may show an error dialog, and then hands the envelope to the callback.
 */
package api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.merchant.MerchantType;
import callback.ApiCallback;
import dialog.DialogType;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import network.RequestPriority;
import network.ResponseCode;

/**
 * Adds, updates, deletes and reads the customer's saved payees (favourites) through the app's network
 * client. Each payee type has its own favourites URL; one favourite is that URL followed by "/" and its id.
 * The callback gets the server's envelope; when it is not a success and the context is a screen of the
 * app, the server's message is shown there first.
 */
public class FavouriteApi {

    /**
     * POST with the request object as the body, at normal priority.
     */
    public void addFavourite(Context context, MerchantType type, Object request, ApiCallback callback) {
        IPayApplication app = app(context);
        app.getApiClient(context).post(request, favouritesUrl(app, type), app.getSession().getAuthToken(),
                listener(context, callback), RequestPriority.NORMAL);
    }

    /**
     * PUT replaces the favourite at its own URL, using the same normal priority as adding.
     */
    public void updateFavourite(Context context, MerchantType type, Object favouriteId, Object request,
                                ApiCallback callback) {
        IPayApplication app = app(context);
        app.getApiClient(context).put(request, favouriteUrl(app, type, favouriteId), app.getSession().getAuthToken(),
                listener(context, callback), RequestPriority.NORMAL);
    }

    /**
     * Delete and get send no body and pass no priority argument to the client.
     */
    public void deleteFavourite(Context context, MerchantType type, Object favouriteId, ApiCallback callback) {
        IPayApplication app = app(context);
        app.getApiClient(context).delete(null, favouriteUrl(app, type, favouriteId), app.getSession().getAuthToken(),
                listener(context, callback));
    }

    public void getFavourite(Context context, MerchantType type, Object favouriteId, ApiCallback callback) {
        IPayApplication app = app(context);
        app.getApiClient(context).get(null, favouriteUrl(app, type, favouriteId), app.getSession().getAuthToken(),
                listener(context, callback));
    }

    /**
     * The context's application must be an IPayApplication, or this cast throws
     * ClassCastException.
     */
    private static IPayApplication app(Context context) {
        return (IPayApplication) context.getApplicationContext();
    }

    /**
     * The session URL is looked up by the enum constant's name, so renaming a MerchantType
     * constant changes the key.
     */
    private static String favouritesUrl(IPayApplication app, MerchantType type) {
        return app.getSession().getFavouriteUrl(type.name());
    }

    /**
     * The id is joined as text. For example, id 42 on list URL U gives U + "/42", and a null id
     * gives U + "/null".
     */
    private static String favouriteUrl(IPayApplication app, MerchantType type, Object favouriteId) {
        return favouritesUrl(app, type) + "/" + favouriteId;
    }

    private static ResponseListener listener(final Context context, final ApiCallback callback) {
        return new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int code) {
                IpayResponseObject response = parse(result, code);
                // parse never returns a null response code, so matches is always given one. A
                // dialog needs an ActCommon screen; with any other context, errors show nothing,
                // but the callback still runs.
                if (!ResponseCode.success.matches(response.getResponseCode()) && context instanceof ActCommon) {
                    showError((ActCommon) context, response);
                }
                // A null callback is allowed: the request still runs and errors are still shown.
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        };
    }

    /** The envelope of the answer; an answer that is not one becomes an error envelope with the HTTP code. */
    private static IpayResponseObject parse(String result, int code) {
        Gson mapper = new Gson();
        // Only a 200 body is parsed. A 200 body that fails to parse, or that has no response code,
        // also becomes the error envelope below.
        if (code == 200) {
            try {
                IpayResponseObject response = mapper.fromJson(result, IpayResponseObject.class);
                if (response != null && response.getResponseCode() != null) {
                    return response;
                }
            } catch (RuntimeException e) {
                // falls through to the error envelope
            }
        }
        // Both the response code and the error code become the HTTP code as text. For example, 404
        // gives "404" in both, and an unreadable 200 gives "200".
        IpayError error = new IpayError();
        error.setErrorCode(String.valueOf(code));
        IpayResponseObject response = new IpayResponseObject();
        response.setResponseCode(String.valueOf(code));
        // Gson's toJsonTree turns an object into a JsonObject, so this cast holds.
        response.setResponseObject((JsonObject) mapper.toJsonTree(error));
        return response;
    }

    private static void showError(ActCommon activity, IpayResponseObject response) {
        IpayError error = null;
        try {
            // A failure here leaves error null, which leads to the generic server message below.
            error = new Gson().fromJson(response.getResponseObject(), IpayError.class);
        } catch (RuntimeException e) {
            // no readable error body: the generic message is shown
        }
        // Error code "504" shows the connection dialog, and only while the session is active.
        if (error != null && "504".equalsIgnoreCase(error.getErrorCode())) {
            activity.showErrorIfSessionActive(activity.getString(R.string.oops),
                    activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504,
                    activity.getString(R.string.close));
        } else {
            // Otherwise the server's own message is shown, or the generic server error when it
            // sent none.
            String message = error != null && error.getErrorMessage() != null
                    ? error.getErrorMessage() : activity.getString(R.string.error_server);
            activity.showError(activity.getString(R.string.error), message, DialogType.ERROR,
                    activity.getString(R.string.close));
        }
    }
}
