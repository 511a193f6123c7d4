/*
 * Forwards to the IPayApplication singleton. getApiClient passes its Context on to get the network
 * client, and getSession and getPrefs both return the same getSettings() store.
 */
package kh.ipay.mobile;

import android.content.Context;

import api.ApiRequester;

import kh.ipay.mobile.util.AppSettings;

/**
 * Static access to the application's network client and settings store.
 */
public final class AppServices {

    private AppServices() {
    }

    public static ApiRequester getApiClient(Context context) {
        return IPayApplication.getInstance().getApiClient(context);
    }

    public static AppSettings getSession() {
        return IPayApplication.getInstance().getSettings();
    }

    public static AppSettings getPrefs() {
        return IPayApplication.getInstance().getSettings();
    }
}
