/*
 * Each method forwards to the IPayApplication singleton. Three of them return the network client
 * through getApiClient(context), and four return the settings store through getSettings().
 */
package kh.ipay.mobile;

import android.content.Context;

import api.ApiRequester;

import kh.ipay.mobile.util.AppSettings;

/**
 * Static access to the application's network client and settings store.
 */
public final class ApiClient {

    private ApiClient() {
    }

    /**
     * The getInstance overload that takes a Context returns the network client, while the one
     * without a Context returns settings. The argument list alone decides which you get.
     */
    public static ApiRequester getInstance(Context context) {
        return IPayApplication.getInstance().getApiClient(context);
    }

    public static ApiRequester getRequestManager(Context context) {
        return IPayApplication.getInstance().getApiClient(context);
    }

    public static ApiRequester getService(Context context) {
        return IPayApplication.getInstance().getApiClient(context);
    }

    public static AppSettings getInstance() {
        return IPayApplication.getInstance().getSettings();
    }

    public static AppSettings getSession() {
        return IPayApplication.getInstance().getSettings();
    }

    public static AppSettings getSettings() {
        return IPayApplication.getInstance().getSettings();
    }

    public static AppSettings getUrlProvider() {
        return IPayApplication.getInstance().getSettings();
    }
}
