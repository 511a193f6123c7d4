/*
 * Each getter goes through app(). The nine settings-named getters all return getSettings(), and
 * the six client-named getters all pass their Context to getApiClient, so every alias of one kind
 * gives the same result.
 */
package kh.ipay.mobile;

import android.content.Context;

import api.ApiRequester;

import kh.ipay.mobile.util.AppSettings;

/**
 * Static view of the running {@link IPayApplication}: its settings store and its network client,
 * for code that has no application reference at hand.
 */
public class AppContext {

    /**
     * This is the single point that reaches the application; changing how the running app is found
     * here changes all fifteen getters.
     */
    private static IPayApplication app() {
        return IPayApplication.getInstance();
    }

    /**
     * Preferences, config, URLs and endpoints are not separate stores: each of these names returns
     * the same getSettings() result.
     */
    public static AppSettings getInstance() {
        return app().getSettings();
    }

    public static AppSettings getSession() {
        return app().getSettings();
    }

    public static AppSettings getSettings() {
        return app().getSettings();
    }

    public static AppSettings getPreferences() {
        return app().getSettings();
    }

    public static AppSettings getConfig() {
        return app().getSettings();
    }

    public static AppSettings getUrls() {
        return app().getSettings();
    }

    public static AppSettings getUrlConfig() {
        return app().getSettings();
    }

    public static AppSettings getUrlProvider() {
        return app().getSettings();
    }

    public static AppSettings getEndpoints() {
        return app().getSettings();
    }

    /**
     * The Context is passed through unchanged; what getApiClient does with it is up to
     * IPayApplication.
     */
    public static ApiRequester getApiClient(Context context) {
        return app().getApiClient(context);
    }

    public static ApiRequester getApi(Context context) {
        return app().getApiClient(context);
    }

    public static ApiRequester getClient(Context context) {
        return app().getApiClient(context);
    }

    public static ApiRequester getHttpClient(Context context) {
        return app().getApiClient(context);
    }

    public static ApiRequester getNetworkClient(Context context) {
        return app().getApiClient(context);
    }

    public static ApiRequester getRequestManager(Context context) {
        return app().getApiClient(context);
    }
}
