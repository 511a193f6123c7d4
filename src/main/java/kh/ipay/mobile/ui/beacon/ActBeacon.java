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

import x1.a_2;
import x1.b_2;
import x1.g_2;

public class ActBeacon extends ActCommon {

    ArrayList<String> discoveredBeacons = new ArrayList<>();
    AnimationDrawable beaconAnimation;
    private b_2 beaconManager;
    private g_2 region;

    private void startAnimation() {

        // Valid only after setContentView in onCreate has set the act_beacon layout.
        ImageView imageView = (ImageView) findViewById(R.id.ivbeacon);

        imageView.setImageResource(R.drawable.beacon_blink);
        // The cast holds only while beacon_blink is an animation-list drawable.
        beaconAnimation = (AnimationDrawable) imageView.getDrawable();
        beaconAnimation.start();

    }

    // only the first beacon of the list is used
    private void showFirstBeacon(List<a_2> beacons) {

        // The break limits this to the first element, and an empty list shows nothing. The three
        // values are joined with hyphens into one string.
        for (a_2 i : beacons) {
            showMessage(i.e() + "-" + i.b() + "-" + i.d());
            break;
        }
    }

    private void showMessage(String major) {

        beaconManager.r();

        PaymentInfoFetcher fetcher = new PaymentInfoFetcher(this);
        fetcher.fetch(major, false, false, true);

    }

    private void requestLocationPermission() {

        // Runtime permission requests exist from API 23; earlier versions grant the permission at
        // install.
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

        // A null adapter means the device has no Bluetooth.
        if (blueAdapter == null) {

            showError(getString(R.string.error), getString(R.string.error_bluetooth_device), DialogType.ERROR, getString(R.string.close));

        } else {

            // With Bluetooth off, only the settings screen opens and no listener is set, so the
            // user must tap search again afterwards.
            if (!blueAdapter.isEnabled()) {

                Intent intentOpenBluetoothSettings = new Intent();
                intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intentOpenBluetoothSettings);

            } else {

                startAnimation();

                // Both listeners are set again on every tap that gets this far.
                beaconManager.q(new b_2.j_2() {
                    @Override
                    public void a() {
                        beaconManager.z(region);
                    }
                });

                beaconManager.x(new b_2.h_2() {
                    @Override
                    public void a(g_2 beaconRegion, List<a_2> beacons) {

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

        beaconManager = new b_2(this);
        region = new g_2("iPay Region", null, null, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            }
        }
    }

    @Override
    protected void onPause() {

        beaconManager.A(region);
        // Stays null until a search has reached startAnimation.
        if (beaconAnimation != null) {
            beaconAnimation.stop();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] p, int[] grantResults) {
        switch (reqCode) {
            case 1:
                // Code 1 matches requestLocationPermission, and a denial asks again straight away.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    requestLocationPermission();
                }
        }
    }

    @Override
    protected void onStop() {
        beaconManager.r();
        if (beaconAnimation != null) {
            beaconAnimation.stop();
        }
        super.onStop();
    }
}
