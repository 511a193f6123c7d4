/*
 * Stand-in for the Estimote SDK's BeaconService (legacy com.estimote.sdk API, not served). Only the
 * scan alarm that beacon.scan.PeriodicBeaconScanner sets and cancels.
 */
package com.estimote.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BeaconService {

    private BeaconService() {
    }

    /** Wakes the scan cycle when the current scan or wait period ends. */
    public static class ScanAlarmBroadcastReceiver extends BroadcastReceiver {

        static final String ACTION_SCAN_ALARM = "com.estimote.sdk.service.SCAN_ALARM";

        /** Replaces any pending alarm with one that goes off after delayMillis. */
        public static void setAlarm(Context context, long delayMillis) {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis,
                    alarmIntent(context));
        }

        public static void cancelAlarm(Context context) {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(alarmIntent(context));
        }

        private static PendingIntent alarmIntent(Context context) {
            Intent intent = new Intent(ACTION_SCAN_ALARM).setClass(context, ScanAlarmBroadcastReceiver.class);
            return PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        /** The SDK's service, which moved its scanner on here, is not part of this stand-in. */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
