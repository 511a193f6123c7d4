package kh.ipay.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import backend.Backend;
import kh.ipay.mobile.util.AppSettings;

/**
 * Runs the app against the backend stand-in under Robolectric: starts the stand-in, points the
 * app's base-URL setting at it, lets Volley's answers arrive and follows the screens the app opens.
 */
public final class Harness {

    private Harness() {
    }

    public static Backend startBackend() throws Exception {
        // The host creates the manifest's content providers before any screen starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "kh.ipay.mobile.firebaseinitprovider");
        // A phone on a network with internet access.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        Backend backend = Backend.start();
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(AppSettings.KEY_API_BASE_URL, backend.getBaseUrl()).commit();
        return backend;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(20);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start a screen of the given class and opens it. */
    public static <T extends Activity> T follow(Class<T> screen) {
        Intent[] started = new Intent[1];
        await(() -> {
            Intent intent = nextStarted();
            while (intent != null && !screen.getName().equals(intent.getComponent().getClassName())) {
                intent = nextStarted();
            }
            started[0] = intent;
            return intent != null;
        });
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }
}
