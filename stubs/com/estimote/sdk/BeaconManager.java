/*
 * Stand-in for the Estimote SDK's BeaconManager (legacy com.estimote.sdk API, not served). Only the
 * members the app calls. There is no Bluetooth scanning: beacons come from deliverBeacons, which a
 * test or the start calls, and reach the ranging listener of every connected manager that ranges a
 * region they match.
 */
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {

    private static final List<BeaconManager> CONNECTED = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<Region> rangedRegions = new CopyOnWriteArrayList<>();
    private RangingListener rangingListener;

    public BeaconManager(Context context) {
    }

    /**
     * Hands the beacons seen in one scan to the ranging listeners, on the main thread. Each ranged
     * region gets the beacons it matches, possibly none.
     */
    public static void deliverBeacons(final List<Beacon> beacons) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                for (BeaconManager manager : CONNECTED) {
                    manager.onScan(beacons);
                }
            }
        });
    }

    private void onScan(List<Beacon> beacons) {
        for (Region region : rangedRegions) {
            List<Beacon> found = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matches(beacon)) {
                    found.add(beacon);
                }
            }
            // A listener may disconnect on the way; it then gets nothing more.
            if (rangingListener != null && CONNECTED.contains(this) && rangedRegions.contains(region)) {
                rangingListener.onBeaconsDiscovered(region, found);
            }
        }
    }

    /** The service is ready once the main thread gets to it, as after binding a service. */
    public void connect(final ServiceReadyCallback callback) {
        if (!CONNECTED.contains(this)) {
            CONNECTED.add(this);
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (CONNECTED.contains(BeaconManager.this)) {
                    callback.onServiceReady();
                }
            }
        });
    }

    public void disconnect() {
        CONNECTED.remove(this);
        rangedRegions.clear();
    }

    public void setRangingListener(RangingListener listener) {
        this.rangingListener = listener;
    }

    public void startRanging(Region region) {
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
    }

    public void stopRanging(Region region) {
        rangedRegions.remove(region);
    }

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<Beacon> beacons);
    }
}
