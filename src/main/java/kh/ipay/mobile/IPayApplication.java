package kh.ipay.mobile;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import api.ApiRequester;
import api.LoginClient;

import shared.NotificationHandler;

import kh.ipay.mobile.util.AppSettings;
import kh.ipay.mobile.util.ConnectionDetector;
import kh.ipay.mobile.util.security.KeyManager;
import kh.ipay.mobile.util.security.PayloadCipher;

/**
 * The Application class named in the manifest. It owns the one settings store, the network
 * clients (one per context) and the foreground session timer.
 *
 * The settings store is reached under many accessor names (getSession, getSettings, getPrefs,
 * getConfig, getUrls, ...); all of them return the same {@link AppSettings}. Likewise every client
 * accessor returns the {@link ApiRequester} of the given context.
 */
public class IPayApplication extends Application {

    /** Foreground inactivity after which the current screen is asked to check the session. */
    public static final long SESSION_TIMEOUT_MS = 5 * 60 * 1000;

    private static IPayApplication instance;

    private AppSettings settings;
    private KeyManager keyManager;
    private PayloadCipher security;
    /** One client per activity (its dialogs need one), dropped when the activity is destroyed. */
    private final Map<Context, ApiRequester> clients = new HashMap<>();
    private final Handler sessionHandler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private final Runnable sessionCheck = new Runnable() {
        @Override
        public void run() {
            Activity activity = currentActivity.get();
            if (activity instanceof NotificationHandler && !activity.isFinishing()) {
                ((NotificationHandler) activity).onSessionCheck();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        getSettings();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (clients) {
                    clients.remove(activity);
                }
            }
        });
    }

    /** The running application; set in onCreate. */
    public static IPayApplication getInstance() {
        return instance;
    }

    // ---- settings store, under every name the code uses ----

    public synchronized AppSettings getSettings() {
        if (settings == null) {
            settings = new AppSettings(this);
        }
        return settings;
    }

    public AppSettings getSession() {
        return getSettings();
    }

    public AppSettings getPrefs() {
        return getSettings();
    }

    public AppSettings getPreferences() {
        return getSettings();
    }

    public AppSettings getConfig() {
        return getSettings();
    }

    public AppSettings getUrls() {
        return getSettings();
    }

    public AppSettings getEndpoints() {
        return getSettings();
    }

    public AppSettings getApiUrls() {
        return getSettings();
    }

    public AppSettings getApiConfig() {
        return getSettings();
    }

    public AppSettings getAccountConfig() {
        return getSettings();
    }

    public AppSettings getServer() {
        return getSettings();
    }

    public AppSettings session() {
        return getSettings();
    }

    public AppSettings settings() {
        return getSettings();
    }

    public AppSettings prefs() {
        return getSettings();
    }

    public AppSettings getUserSession() {
        return getSettings();
    }

    public AppSettings getUserData() {
        return getSettings();
    }

    public AppSettings getUserPreferences() {
        return getSettings();
    }

    public AppSettings getDataManager() {
        return getSettings();
    }

    public AppSettings getDeviceStore() {
        return getSettings();
    }

    // ---- network client, under every name the code uses ----

    /**
     * The client of the given screen, made on first use so each screen reuses one request queue.
     * Other contexts (the application, a base context) share the application's client.
     */
    public ApiRequester getApiClient(Context context) {
        Context owner = context instanceof Activity ? context : this;
        synchronized (clients) {
            ApiRequester client = clients.get(owner);
            if (client == null) {
                client = new ApiRequester(owner);
                clients.put(owner, client);
            }
            return client;
        }
    }

    public ApiRequester getApi(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getRequester(Context context) {
        return getApiClient(context);
    }

    public ApiRequester requester(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getApiRequester(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getRestClient(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getService(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getNetwork(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getNetworkClient(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getRequestClient(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getRequestSender(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getRequestQueue(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getHttpClient(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getClient(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getApiService(Context context) {
        return getApiClient(context);
    }

    public ApiRequester getQrService(Context context) {
        return getApiClient(context);
    }

    /** Password-grant login (the token endpoint). */
    public LoginClient getLoginService(Context context) {
        return new LoginClient(context, this);
    }

    public LoginClient getAuthClient(Context context) {
        return getLoginService(context);
    }

    // ---- other services ----

    public AccountManager getAccountManager(Context context) {
        return AccountManager.get(context);
    }

    public synchronized KeyManager getKeyManager() {
        if (keyManager == null) {
            keyManager = new KeyManager();
        }
        return keyManager;
    }

    /** Encrypts payment payloads with a key derived from the current access token. */
    public synchronized PayloadCipher getSecurity() {
        if (security == null) {
            security = new PayloadCipher(getSettings());
        }
        return security;
    }

    public ConnectionDetector getConnectionDetector(Context context) {
        return new ConnectionDetector(context);
    }

    public void setGuestMode(boolean guest) {
        getSettings().setGuestUser(guest);
    }

    // ---- session timer ----

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /** Starts (or restarts) the foreground inactivity timer. */
    public void startSessionTimer() {
        sessionHandler.removeCallbacks(sessionCheck);
        sessionHandler.postDelayed(sessionCheck, SESSION_TIMEOUT_MS);
    }

    /** Called on each user interaction. */
    public void resetSessionTimer() {
        startSessionTimer();
    }

    /** Any finished server call counts as activity and restarts the timer. */
    public void onRequestFinished() {
        startSessionTimer();
    }
}
