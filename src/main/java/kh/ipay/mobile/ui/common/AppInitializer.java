package kh.ipay.mobile.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.joda.time.DateTimeZone;

import java.util.TimeZone;

/**
 * One-time set-up of the date library the app carries (Joda-Time, see app/timezone), done when the
 * home screen opens. Joda keeps its own default zone, so it is set from the device's zone here and
 * again each time the device's zone changes. Later calls do nothing.
 */
final class AppInitializer {

    private static boolean initialized;

    private AppInitializer() {
    }

    static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        followDeviceZone();
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                followDeviceZone();
            }
        }, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }

    private static void followDeviceZone() {
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
    }
}
