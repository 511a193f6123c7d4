/*
 * Shows merchants grouped by category, either near the device's current position or matching text
 * typed into the search box. onCreate binds the views, reads the distance range from the API
 * config and checks location permission. Once permission is granted, startLocationUpdates
 * registers one listener on the GPS and network providers. The first fix, or a move of more than
 * 0.5 km, calls loadNearbyMerchants with the position and the seek-bar radius. A search query
 * calls searchMerchants instead, and clearing it reloads the nearby list. Both requests parse into
 * categories shown by CategoryAdapter, where each row holds a horizontal MerchantListAdapter whose
 * taps open payment, favourite or profile screens.
 */
package kh.ipay.mobile.ui.merchant;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ResponseListener;

import app.merchant.MerchantType;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import image.ImageLoader;

import androidx.core.app.ActivityCompat;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.MerchantCategoryResponse;
import kh.ipay.mobile.models.merchant.MerchantResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.customui.BubbleSeekBar.BubbleSeekBar;
import kh.ipay.mobile.ui.favourite.ActFavourite;
import kh.ipay.mobile.ui.merchant.profile.ActMerchantProfileMain;

import org.json.JSONArray;

/**
 * Uses helpers inherited from ActCommon (app, showProgress, setupActionBar, showError, isBlank),
 * so this activity must run with that base class.
 */
public class ActNearbyMerchant extends ActCommon {

    /**
     * Null until the first fix arrives, and set back to null when a provider is disabled or GPS is
     * off at start. loadNearbyMerchants dereferences it, so every caller except the location
     * listener checks it first.
     */
    public Location currentLocation = null;
    /**
     * Holds the latest search text. searchMerchants compares its reply against this value to drop
     * answers for an outdated query.
     */
    String searchQuery = "";
    ListView categoryList;
    ListView merchantList;
    BubbleSeekBar distanceSeekBar;
    TextView distanceLabel;
    TextView minDistanceText;
    TextView maxDistanceText;
    SearchView searchView;
    LinearLayout listLayout;
    RelativeLayout emptyLayout;
    RelativeLayout permissionLayout;
    RelativeLayout locationDisabledLayout;
    TextView locationErrorText;
    /**
     * Lower and upper radius taken from the API config, shown beside the seek bar; minDistance
     * also fills the first title.
     */
    float minDistance;
    float maxDistance;
    String title;
    /**
     * Set from the "IsAddFav" intent extra; decides whether tapping a merchant opens the favourite
     * screen or a payment screen.
     */
    boolean fromAddFavourite = false;
    /**
     * True until the first location callback, and set true again when a provider comes back, so
     * the next fix loads at once whatever its distance.
     */
    boolean awaitingFirstLocation = true;
    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this activity's permission
     * request.
     */
    private final int locationRequestCode = 10;

    /**
     * Example: 180 degrees gives PI, 90 gives PI/2.
     */
    private double toRadians(double degrees) {
        return (degrees * Math.PI) / 180.0;
    }

    // Great-circle distance; unit "K" gives kilometres, "N" nautical miles, anything else statute miles.
    private double distanceBetween(double lat1, double lon1, double lat2, double lon2, String unit) {
        // Uses the spherical law of cosines: sin(lat1)sin(lat2) + cos(lat1)cos(lat2)cos(dLon) is
        // the cosine of the central angle. acos turns it into an angle, which is converted to
        // degrees, times 60 minutes, times 1.1515 miles. Example: two equator points 1 degree of
        // longitude apart give cos(1°), so 1°, then 69.09 miles, then 111.19 km with "K".
        double theta = lon1 - lon2;

        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));
        dist = toDegrees(Math.acos(dist));
        dist = dist * 60 * 1.1515;

        // unit is compared with equals on itself, so it must be non-null; the only caller here
        // passes "K".
        if (unit.equals("K")) {
            dist = dist * 1.609344;
        } else if (unit.equals("N")) {
            dist = dist * 0.8684;
        }
        return dist;
    }

    /**
     * Runs once permission is held and again when a provider is re-enabled. It swaps the
     * permission prompt for the search box and picks the list or the disabled layout from the GPS
     * state alone. It still registers the listener when GPS is off, so onProviderEnabled can call
     * back into this method.
     */
    private void startLocationUpdates() {

        permissionLayout.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);

        try {

            showProgress(false);

            if (!locationManager.
                    isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                currentLocation = null;
                locationDisabledLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
            } else {
                locationDisabledLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
            }
            // This method can run many times; removing the old listener first keeps a single
            // listener live, so one fix does not trigger several reloads.
            if (locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    // The first fix always loads. currentLocation then equals location, so the
                    // distance check below does not load a second time for the same fix.
                    if (awaitingFirstLocation) {
                        currentLocation = location;
                        loadNearbyMerchants();
                        awaitingFirstLocation = false;
                    }

                    if (location != null && currentLocation != null) {
                        double newDistance = distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), location.getLatitude(), location.getLongitude(), "K");
                        // Reloads only when the new fix is more than 0.5 km from the last loaded
                        // position. Example: two moves of 0.3 km each keep the old reference until
                        // the second, about 0.6 km away, passes the limit.
                        if (newDistance > 0.5) {
                            currentLocation = location;
                            loadNearbyMerchants();
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                    // Resetting the flag before restarting makes the next fix load immediately and
                    // re-runs the GPS check that swaps the layouts back.
                    awaitingFirstLocation = true;
                    startLocationUpdates();
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // The same listener serves both providers, so disabling either one clears the
                    // location and hides the list.
                    currentLocation = null;
                    locationDisabledLayout.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);
                }
            };

            // Both providers report every 500 ms with no minimum movement; whichever delivers
            // first supplies the first location.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);

        } catch (SecurityException e) {
        }
    }

    /**
     * Requires both fine and coarse permission. Otherwise it asks for both and shows the empty
     * layout until onRequestPermissionsResult answers; if both are already granted, it starts
     * updates directly.
     */
    private void checkLocationPermission() {
        if (!(PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
            emptyLayout.setVisibility(View.VISIBLE);
            merchantList.setVisibility(View.GONE);
        } else {
            startLocationUpdates();
        }
    }

    /**
     * Precondition: currentLocation is non-null. It refreshes the action bar so a changed radius
     * in title shows, then sends the position and the seek-bar radius. A 200 reply is first read
     * as an array of categories; if that fails, it is read as an error object. A 504 code gives a
     * connection dialog, a message is shown as is, and anything else, including non-200 status,
     * gets the generic server error.
     */
    private void loadNearbyMerchants() {
        setupActionBar(title, R.drawable.back, true, R.drawable.map_icon, true);
        emptyLayout.setVisibility(View.GONE);
        merchantList.setVisibility(View.VISIBLE);

        String url = app.getApiConfig().getNearbyMerchantsUrl("", currentLocation.getLatitude(), currentLocation.getLongitude(), distanceSeekBar.getProgressDouble());
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);

        app.getRequestQueue(this).sendRequest(null, url, deviceId, new ResponseListener() {
            @Override

            public void onRequestComplete(String jsonString, int statusCode) {

                showProgress(false);

                if (statusCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();

                    try {
                        IpayResponseArray responseArray = jsonMapper.fromJson(jsonString, IpayResponseArray.class);

                        ArrayList<MerchantCategoryResponse> merchantCategories = new ArrayList<>();
                        // The response payload is serialised to a string, parsed as an org.json
                        // JSONArray, and each element is serialised again and mapped to
                        // MerchantCategoryResponse.
                        JSONArray merchantCategoryJsonArray = new JSONArray(responseArray.getResponseObject().toString());
                        for (int i = 0; i < merchantCategoryJsonArray.length(); i++) {
                            MerchantCategoryResponse merchantCategory = jsonMapper.fromJson(merchantCategoryJsonArray.get(i).toString(), MerchantCategoryResponse.class);
                            merchantCategories.add(merchantCategory);
                        }

                        showMerchantCategories(merchantCategories);

                        // Returning here skips the error parsing below, which runs only when
                        // reading the array threw.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    IpayResponseObject responseObject = jsonMapper.fromJson(jsonString, IpayResponseObject.class);
                    IpayError error = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                    if (error.getErrorCode().equalsIgnoreCase("504")) {
                        showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        return;
                    }

                    if (error.getErrorMessage() != null) {
                        showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        return;
                    }
                }

                // Reached for any non-200 status, or for an error object that is not 504 and has
                // no message.
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        });
    }


    /**
     * Builds the URL by appending the URI-encoded query to the search URL; no location is sent, so
     * search works without a fix. Reply handling matches loadNearbyMerchants.
     */
    private void searchMerchants() {
        setupActionBar(title, R.drawable.back, true, R.drawable.map_icon, true);
        emptyLayout.setVisibility(View.GONE);
        merchantList.setVisibility(View.VISIBLE);

        String url = app.getApiConfig().getMerchantSearchUrl() + Uri.encode(searchQuery);
        String deviceId = DeviceInfo.getDeviceId(this);
        // Captures the query at send time so the reply can be matched against whatever the user
        // has typed since.
        final String sentQuery = searchQuery;

        showProgress(true);

        app.getRequestQueue(this).sendRequest(null, url, deviceId, new ResponseListener() {
            @Override

            public void onRequestComplete(String jsonString, int statusCode) {

                showProgress(false);

                // Drops replies whose query no longer matches the search box, so fast typing shows
                // only results for the current text.
                if (!sentQuery.equals(searchQuery)) {
                    return;
                }

                if (statusCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();

                    try {
                        IpayResponseArray responseArray = jsonMapper.fromJson(jsonString, IpayResponseArray.class);

                        ArrayList<MerchantCategoryResponse> merchantCategories = new ArrayList<>();
                        JSONArray merchantCategoryJsonArray = new JSONArray(responseArray.getResponseObject().toString());
                        for (int i = 0; i < merchantCategoryJsonArray.length(); i++) {
                            MerchantCategoryResponse merchantCategory = jsonMapper.fromJson(merchantCategoryJsonArray.get(i).toString(), MerchantCategoryResponse.class);
                            merchantCategories.add(merchantCategory);
                        }

                        showMerchantCategories(merchantCategories);

                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    IpayResponseObject responseObject = jsonMapper.fromJson(jsonString, IpayResponseObject.class);
                    IpayError error = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                    if (error.getErrorCode().equalsIgnoreCase("504")) {
                        showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        return;
                    }

                    if (error.getErrorMessage() != null) {
                        showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        return;
                    }
                }

                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        });
    }

    /**
     * An empty list shows the empty layout and hides the list. A non-empty list gets a new
     * CategoryAdapter on lstMerchantsMain, the same view held in merchantList.
     */
    private void showMerchantCategories(ArrayList<MerchantCategoryResponse> merchantCategories) {
        if (merchantCategories.size() != 0) {
            categoryList = (ListView) findViewById(R.id.lstMerchantsMain);


            CategoryAdapter adapter = new CategoryAdapter(this, R.layout.act_merchants_horizontal_list, merchantCategories);

            categoryList.setAdapter(adapter);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            merchantList.setVisibility(View.GONE);
        }

    }

    /**
     * Inverse of toRadians: PI gives 180.
     */
    private double toDegrees(double radians) {
        return (radians * 180.0) / Math.PI;
    }

    public void openMerchantsMap() {
        startActivity(new Intent(this, ActMerchantsMap.class));
    }

    /**
     * The left action-bar icon acts as back and the right one opens the map; any other view is
     * ignored, and the click is always reported as handled.
     */
    public boolean actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.ivActionBarLeft:
                onBackPressed();
                break;
            case R.id.ivActionBarRight:
                openMerchantsMap();
                break;
        }
        return true;
    }

    /**
     * Views and locationManager must be assigned before checkLocationPermission, because the
     * granted path goes straight into startLocationUpdates, which uses them. The search box stays
     * hidden until location updates start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_nearby_merchant);

        hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_merchant_horizontal));

        emptyLayout = (RelativeLayout) findViewById(R.id.empty);
        locationDisabledLayout = (RelativeLayout) findViewById(R.id.locatrionDisable);
        listLayout = (LinearLayout) findViewById(R.id.lytList);
        permissionLayout = (RelativeLayout) findViewById(R.id.locatrionPermission);
        merchantList = (ListView) findViewById(R.id.lstMerchantsMain);
        distanceSeekBar = (BubbleSeekBar) findViewById(R.id.seekBar);
        distanceLabel = (TextView) findViewById(R.id.lblDistance);
        minDistanceText = (TextView) findViewById(R.id.txtMin);
        maxDistanceText = (TextView) findViewById(R.id.txtMax);
        searchView = (SearchView) findViewById(R.id.merchantSearch);
        locationErrorText = (TextView) findViewById(R.id.tvLocationError);

        // Looks up the platform id of SearchView's inner text field by name so its text colour can
        // be set.
        int searchPlateID = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView searchPlate = (AutoCompleteTextView) searchView.findViewById(searchPlateID);
        searchPlate.setTextColor(getResources().getColor(R.color.dark_grey));

        searchView.setQueryHint(getString(R.string.search_merchants));

        minDistance = app.getApiConfig().getMinDistance();
        maxDistance = app.getApiConfig().getMaxDistance();

        minDistanceText.setText(String.valueOf(minDistance));
        maxDistanceText.setText(String.valueOf(maxDistance));

        // A float concatenated into a string keeps its decimal, so a minimum of 1 reads as "...
        // 1.0 km".
        title = getResources().getString(R.string.nearby_merchants) + " " + minDistance + " " + getResources().getString(R.string.km);

        if (getIntent().getBooleanExtra("IsAddFav", false)) {
            fromAddFavourite = true;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        searchView.setVisibility(View.GONE);
        checkLocationPermission();

        setupActionBar(title, R.drawable.back, true, R.drawable.map_icon, true);

        distanceSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void onProgressFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Vibrates only when the released value is a whole number: 3.0 % 1 is 0 and
                // vibrates, while 2.5 does not.
                if (distanceSeekBar.getProgressDouble() % 1 == 0) {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(30);
                }
            }

            @Override
            public void onProgressActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // Rebuilds title with the radius at one decimal place; loadNearbyMerchants then
                // shows it in the action bar. Without a fix, only the title changes.
                title = getResources().getString(R.string.nearby_merchants) + " " + distanceSeekBar.formatFloat(distanceSeekBar.getProgressFloat(), 1) + " " + getResources().getString(R.string.km);

                if (currentLocation != null) {
                    loadNearbyMerchants();
                }

            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });

        // Any non-empty submitted query searches; returning false leaves SearchView's own submit
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                if (searchQuery.length() > 0) {
                    searchMerchants();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Searches on every change once the text is longer than two characters, so "caf"
                // sends a request and "ca" does not. Clearing the box reloads nearby results if a
                // fix exists, and one or two characters keep the current list.
                searchQuery = newText;
                if (searchQuery.length() > 2) {
                    searchMerchants();
                } else if (searchQuery.length() == 0) {
                    if (currentLocation != null) {
                        loadNearbyMerchants();
                    }
                }
                return false;
            }
        });

        // Lets the user retry after denying permission, because tapping the error text runs the
        // whole permission check again.
        locationErrorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocationPermission();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the location manager from calling back into a destroyed activity.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == locationRequestCode) {
            // Only the first result is checked, and it belongs to ACCESS_FINE_LOCATION, the first
            // permission requested. A denial shows the permission layout and hides both search and
            // list.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.GONE);
                merchantList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adapter for one category's horizontal row of merchants. It keeps the list it is given, and
     * CategoryAdapter passes it a fresh copy for each bind.
     */
    class MerchantListAdapter extends RecyclerView.Adapter<MerchantListAdapter.MerchantViewHolder> {
        private ArrayList<MerchantResponse> merchants;

        public MerchantListAdapter(ArrayList<MerchantResponse> merchants) {
            this.merchants = merchants;
        }

        @Override
        public MerchantListAdapter.MerchantViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.act_merchants_horizontal_list_item, viewGroup, false);
            return new MerchantListAdapter.MerchantViewHolder(view);
        }

        class MerchantViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            ImageView logoImage, profileImage;

            public MerchantViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.merchant_name);
                logoImage = (ImageView) itemView.findViewById(R.id.merchant_logo);
                profileImage = (ImageView) itemView.findViewById(R.id.ivMerchantProfile);
            }
        }

        @Override
        public int getItemCount() {
            return merchants.size();
        }

        @Override
        public void onBindViewHolder(MerchantViewHolder viewHolder, int i) {

            // Copied into a final local so the click listener can read the merchant again at the
            // position that was bound.
            final int position = i;

            MerchantResponse merchant = merchants.get(i);

            viewHolder.nameText.setText(merchant.getName());

            if (!isBlank(merchant.getLogoImagePath())) {
                try {

                    ImageLoader.with(ActNearbyMerchant.this).load(merchant.getLogoImagePath()).into(viewHolder.logoImage);

                } catch (Exception e) {

                    viewHolder.logoImage.setImageDrawable(getResources().getDrawable(R.drawable.ft_favourite));
                }

            } else {
                viewHolder.logoImage.setImageDrawable(getResources().getDrawable(R.drawable.ft_favourite));
            }

            final MerchantResponse response = merchant;
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MerchantResponse merchant = merchants.get(position);

                    Intent intent;
                    MerchantType type;

                    // From the add-favourite flow a tap opens ActFavourite as a normal merchant.
                    // Otherwise it opens ActPayment on API 23 (M) or higher and ActPaymentLower
                    // below it, as a search merchant.
                    if (fromAddFavourite) {
                        intent = new Intent(ActNearbyMerchant.this, ActFavourite.class);
                        type = MerchantType.Normal_merchant;
                    } else {
                        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

                        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
                            intent = new Intent(ActNearbyMerchant.this, ActPayment.class);
                        } else {
                            intent = new Intent(ActNearbyMerchant.this, ActPaymentLower.class);

                        }
                        type = MerchantType.Search_merchant;
                    }

                    // The receiving screen reads these extras by the same keys: payee type,
                    // transaction type, id, name and logo path.
                    intent.putExtra("payee_type", type.name());
                    intent.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", TransactionType.NORMAL_MERCHANT.getName());
                    intent.putExtra("id", merchant.getId());
                    intent.putExtra("name", merchant.getName());
                    intent.putExtra("logo", merchant.getLogoImagePath());

                    startActivity(intent);
                }
            });

            viewHolder.profileImage.setImageResource(R.drawable.ic_merchant_profile_blue);
            // Bringing the icon to the front draws it above the item, so a tap on the icon goes to
            // the profile listener rather than to the payment click.
            viewHolder.profileImage.bringToFront();
            viewHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActNearbyMerchant.this, ActMerchantProfileMain.class);
                    intent.putExtra("merchantId", response.getId());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Lists categories as rows, each with a header and a horizontal RecyclerView. Inflated rows
     * keep a CategoryViewHolder in their tag, so recycled rows skip the lookups and the
     * layout-manager setup.
     */
    class CategoryAdapter extends ArrayAdapter {
        private int layoutResId;
        private Context context;
        private ArrayList<MerchantCategoryResponse> categories = new ArrayList<>();

        public CategoryAdapter(Context context, int resource, ArrayList<MerchantCategoryResponse> objects) {
            super(context, resource, objects);
            layoutResId = resource;
            this.context = context;
            this.categories = objects;
        }

        class CategoryViewHolder {
            TextView headerText;
            RecyclerView subList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            CategoryViewHolder holder;

            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);

                holder = new CategoryViewHolder();
                holder.headerText = (TextView) row.findViewById(R.id.cat_header);
                holder.subList = (RecyclerView) row.findViewById(R.id.lst_merchantsSub);

                // The horizontal layout manager and animator are attached only when a row is first
                // inflated, and stay with the RecyclerView when the row is recycled.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                holder.subList.getRecycledViewPool().clear();
                holder.subList.setLayoutManager(layoutManager);
                holder.subList.setItemAnimator(new DefaultItemAnimator());

                row.setTag(holder);

            } else {
                holder = (CategoryViewHolder) row.getTag();
            }

            // Each getView copies the category's merchants into a new list and a new
            // MerchantListAdapter, so a recycled row never shows the merchants of the category it
            // held before.
            ArrayList<MerchantResponse> merchantList = new ArrayList<MerchantResponse>();
            merchantList.addAll(categories.get(position).getMerchants());

            MerchantListAdapter adapter = new MerchantListAdapter(merchantList);

            holder.subList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            holder.headerText.setText(categories.get(position).getDescription());

            return row;
        }
    }
}
