/*
 * Looks for nearby beacons and passes the first one found to a payment lookup. The search button
 * checks Bluetooth, starts a blinking image and connects the Estimote BeaconManager, whose ready
 * callback starts ranging over the region built in onCreate. The first non-empty result becomes a
 * "UUID-major-minor" key, the manager disconnects and PaymentInfoFetcher is asked for the payment
 * details. Coarse location permission is requested from Android 6.0, and onPause and onStop stop
 * ranging, disconnect and halt the animation.
 */
package kh.ipay.mobile.ui.beacon;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import api.PaymentInfoFetcher;

import dialog.DialogType;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;

public class ActBeacon extends ActCommon {

    ArrayList<String> discoveredBeacons = new ArrayList<>();
    /**
     * Null until the first search, which is why the lifecycle methods check for null before
     * stopping it.
     */
    AnimationDrawable beaconAnimation;
    private BeaconManager beaconManager;
    private Region region;

    private void startAnimation() {

        ImageView imageView = (ImageView) findViewById(R.id.ivbeacon);

        // beacon_blink has to be an animation-list, since getDrawable is cast to AnimationDrawable
        // and any other drawable would throw ClassCastException.
        imageView.setImageResource(R.drawable.beacon_blink);
        beaconAnimation = (AnimationDrawable) imageView.getDrawable();
        beaconAnimation.start();

    }

    // only the first beacon of the list is used
    private void showFirstBeacon(List<Beacon> beacons) {

        for (Beacon i : beacons) {
            // For example, UUID U with major 12 and minor 3 gives the key U-12-3.
            showMessage(i.getProximityUUID() + "-" + i.getMajor() + "-" + i.getMinor());
            break;
        }
    }

    private void showMessage(String major) {

        // Disconnecting first ends ranging, so later discovery results do not start further
        // fetches.
        beaconManager.disconnect();

        PaymentInfoFetcher fetcher = new PaymentInfoFetcher(this);
        fetcher.fetchPaymentInfo(major, false, false, true);

    }

    private void requestLocationPermission() {

        // Runtime permission requests exist only from API 23; older versions grant the manifest
        // permission at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    public boolean actionBarClick(View v) {
        if (v.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    public void onClick_search(View v) {

        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null default adapter means the device has no Bluetooth, so only an error dialog is
        // shown.
        if (blueAdapter == null) {

            showError(getString(R.string.error), getString(R.string.error_bluetooth_device), DialogType.ERROR, getString(R.string.close));

        } else {

            // When Bluetooth is off the system Bluetooth settings open and no scan starts; the
            // user must tap search again after turning it on.
            if (!blueAdapter.isEnabled()) {

                Intent intentOpenBluetoothSettings = new Intent();
                intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intentOpenBluetoothSettings);

            } else {

                startAnimation();

                // Ranging can only start once the service is bound, so startRanging runs inside
                // the ready callback rather than straight after connect.
                beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
                    @Override
                    public void onServiceReady() {
                        beaconManager.startRanging(region);
                    }
                });

                beaconManager.setRangingListener(new BeaconManager.RangingListener() {
                    @Override
                    public void onBeaconsDiscovered(Region beaconRegion, List<Beacon> beacons) {

                        // Empty results are ignored, so the search keeps going until a beacon is
                        // seen.
                        if (!beacons.isEmpty()) {

                            showFirstBeacon(beacons);

                        }
                    }
                });

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_beacon);
        setupActionBar(getResources().getString(R.string.discover_pay), R.drawable.back, true, 0, false);

        beaconManager = new BeaconManager(this);
        // Null UUID, major and minor leave every field unrestricted, so the region matches any
        // beacon.
        region = new Region("iPay Region", null, null, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            }
        }
    }

    @Override
    protected void onPause() {

        beaconManager.stopRanging(region);
        if (beaconAnimation != null) {
            beaconAnimation.stop();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] p, int[] grantResults) {
        switch (reqCode) {
            case 1:
                // Code 1 matches requestLocationPermission, and a denial asks again straight away,
                // unless the prompt was dismissed or "don't ask again" was chosen.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    requestLocationPermission();
                }
        }
    }

    @Override
    protected void onStop() {
        beaconManager.disconnect();
        if (beaconAnimation != null) {
            beaconAnimation.stop();
        }
        super.onStop();
    }
}
