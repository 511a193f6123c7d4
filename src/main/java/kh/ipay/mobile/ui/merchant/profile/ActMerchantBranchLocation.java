/*
 * Shows one merchant branch as a marker on a Google map, using the name and coordinates passed in
 * the launching intent. onCreate stores the extras in fields and requests the map asynchronously.
 * Once Maps calls onMapReady, the map is kept, zoom buttons are enabled and the branch is drawn.
 * showBranchOnMap depends on that order, since googleMap is only set in onMapReady.
 */
package kh.ipay.mobile.ui.merchant.profile;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActMerchantBranchLocation extends ActCommon implements OnMapReadyCallback {
    /**
     * Null until onMapReady delivers the map.
     */
    private GoogleMap googleMap;
    protected double longitude, latitude;
    protected String merchantName, logoImagePath;

    private void showBranchOnMap() {
        // Removes earlier markers, so calling this again leaves a single branch marker on the map.
        googleMap.clear();

        LatLng branchLocation = new LatLng(latitude, longitude);

        final Marker branchMarker = googleMap.addMarker(new MarkerOptions()
                .position(branchLocation)
                .title(merchantName));

        // Zooms to level 15 over 500 ms. The marker's info window with the merchant name opens
        // only after the animation finishes, and stays closed if the animation is cancelled.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(branchLocation, 15), 500, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                branchMarker.showInfoWindow();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    //load google map

    public void loadMap() {
        SupportMapFragment mapFragment;

        // Expects the layout to contain a SupportMapFragment with id map; the ready map arrives
        // later through onMapReady on this activity.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }


    public void actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_merchant_branch_location);
        merchantName = getIntent().getStringExtra("merchantName");
        logoImagePath = getIntent().getStringExtra("logoImagePath");
        // Missing coordinates default to 0, which places the marker at latitude 0, longitude 0.
        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);

        setupActionBar(merchantName, R.drawable.back, true, 0, false);
        loadMap();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        showBranchOnMap();
    }
}
