/*
 * Shows the merchant directory grouped by category, either as the full list or as merchants near
 * the device within a distance chosen on a seek bar. After onCreate builds the screen, the Google
 * API client connects, and onConnected runs checkLocationPermission, then checkLocationSettings,
 * then startLocationUpdates, whose listener stores each fix in currentLocation. loadMerchants is
 * the single place that fetches data: it picks the nearby or the all URL from currentLocation and
 * allRequested, sends the request, and hands the parsed categories to CategoryAdapter. Each
 * category row holds a horizontal RecyclerView fed by MerchantAdapter, whose items open a payment,
 * favourite or profile screen.
 */
package kh.ipay.mobile.ui.merchant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

import device.DeviceInfo;
import dialog.DialogType;
import kh.ipay.mobile.ApiClient;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.MerchantCategoryResponse;
import kh.ipay.mobile.models.merchant.MerchantResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.customui.BubbleSeekBar.BubbleSeekBar;
import kh.ipay.mobile.ui.favourite.ActFavourite;
import kh.ipay.mobile.ui.merchant.profile.ActMerchantProfileMain;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import org.json.JSONArray;

import app.merchant.MerchantType;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import api.ImageLoader;
import api.ResponseListener;

import androidx.core.content.ContextCompat;

/**
 * The activity is its own connection and failure listener for the Google API client, so
 * connection, suspension and failure all end in either the permission check or a plain reload.
 */
public class ActMerchant extends ActCommon implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {


    /**
     * Passed to startResolutionForResult and matched again in onActivityResult; it is static
     * because the static checkLocationSettings needs it.
     */
    private static int settingsRequestCode=1000;
    SearchView searchView;
    ListView categoriesListView;
    RelativeLayout nearbyBackground;
    RelativeLayout allBackground;
    TextView nearbyIcon;
    TextView allIcon;

    /**
     * Both limits are read once in onCreate and shown unformatted beside the seek bar, so a
     * setting of 1 appears as "1.0".
     */
    float minDistance;
    float maxDistance;
    RelativeLayout seekBarLayout;

    LocationManager locationManager;
    LocationListener locationListener;

    GoogleApiClient apiClient;
    RelativeLayout emptyLayout;
    ListView merchantsListView;
    BubbleSeekBar distanceSeekBar;

    /**
     * Action bar title used only in nearby mode; it starts with minDistance and is rebuilt each
     * time the seek bar is released.
     */
    String rangeLabel;
    TextView distanceLabel;

    TextView minDistanceLabel;
    TextView maxDistanceLabel;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    private final int permissionRequestCode=10;
    /**
     * A null value makes loadMerchants take the all-merchants branch. It is set by the location
     * listener and cleared by onResume, the All button, a disabled provider and allRequested.
     */
    public Location currentLocation=null;
    String logTag="ActMerchant";
    String searchQuery="";
    /**
     * Set true only in startLocationUpdates once GPS is on, and cleared in loadMerchants when both
     * location permissions are denied; together with the GPS provider state it decides whether the
     * gps_disabled icon is shown.
     */
    boolean locationEnabled=false;
    /**
     * Read only to decide whether a denied permission shows a toast.
     */
    boolean nearbyRequested=false;
    /**
     * Once true, every later loadMerchants call drops currentLocation, so fresh fixes cannot
     * switch the screen back to nearby mode until the Nearby button clears it.
     */
    boolean allRequested=false;
    /**
     * Makes the listener reload only on the first fix after registration; onResume and provider
     * events reset it, so the next fix reloads again.
     */
    boolean locationLoaded=false;
    /**
     * After one provider enabled or disabled event has caused a reload, later events no longer do;
     * nothing in this class resets it.
     */
    boolean providerNoticeShown=false;
    /**
     * Comes from the "IsAddFav" extra, which defaults to false, and sends merchant taps to
     * ActFavourite instead of a payment screen.
     */
    boolean addFavourite=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_merchants_horizontal);
        hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_merchant_horizontal));

        emptyLayout = (RelativeLayout) findViewById(R.id.empty);
        distanceSeekBar = (BubbleSeekBar)findViewById(R.id.seekBar);
        distanceLabel = (TextView) findViewById(R.id.lblDistance);
        minDistanceLabel = (TextView) findViewById(R.id.txtMin);
        maxDistanceLabel = (TextView) findViewById(R.id.txtMax);
        seekBarLayout = (RelativeLayout) findViewById(R.id.lytSeekBar);
        merchantsListView = (ListView) findViewById(R.id.lstMerchantsMain);

        // Both limits come from the shared settings held by ApiClient.
        minDistance = ApiClient.getSettings().getMinNearbyDistance();
        maxDistance = ApiClient.getSettings().getMaxNearbyDistance();
        minDistanceLabel.setText(String.valueOf(minDistance));
        maxDistanceLabel.setText(String.valueOf(maxDistance));
        rangeLabel = getResources().getString(R.string.nearby_merchants) + " " + minDistance + " " + getResources().getString(R.string.km);



        Intent i = getIntent();
        boolean isAddFavourite = i.getBooleanExtra("IsAddFav", false);

        if(isAddFavourite) addFavourite=true;

        setupActionBar(getResources().getString(R.string.title_activity_act_merchant), R.drawable.back, true,
                R.drawable.map_icon, true);

        // Keeps the soft keyboard from opening while the search field is on screen.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );

        searchView = (SearchView)findViewById(R.id.merchantSearch);
        // SearchView's inner text field is reached by looking up its framework id by resource
        // name, so that the typed text can be recoloured.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchPlate = (TextView) searchView.findViewById(searchPlateId);
        searchPlate.setTextColor(getResources().getColor(R.color.dark_grey));
        searchView.setQueryHint(getString(R.string.search_merchants));

        allIcon = (TextView) findViewById(R.id.allIcon);
        nearbyIcon = (TextView) findViewById(R.id.nearbyIcon);



        // Acquire a reference to the system Location Manager
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Only releasing the thumb fetches data; onProgressChanged is empty, so dragging does not
        // send a request for every step.
        distanceSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
            }

            @Override
            public void onProgressActionUp(BubbleSeekBar bubbleSeekBar, int i, float v) {
                // Short vibration on each whole kilometre
                if((distanceSeekBar.getProgressDouble())%1==0) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(30);
                }
            }

            @Override
            public void onProgressFinally(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
                // The distance is formatted to one decimal, so a progress of 2.5 gives the nearby
                // title text, then " 2.5 ", then the km text.
                rangeLabel = getResources().getString(R.string.nearby_merchants) + " "  + distanceSeekBar.formatFloat(distanceSeekBar.getProgressFloat(),1) + " " + getResources().getString(R.string.km);
                // The permission and settings chain runs again before the reload. The reload does
                // not wait for it and uses whatever fix is already held.
                checkLocationPermission();
                loadMerchants();
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the collapsed search view expands it for typing.
                searchView.setIconified(false);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing only stores the text; no request is sent until the query is submitted.
                searchQuery = newText;
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchQuery = query;
                loadMerchants();
                return false;
            }
        });


        nearbyBackground = (RelativeLayout) findViewById(R.id.nearbyBackground);
        nearbyBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nearby clears allRequested, so a fix stored by the listener is kept. The
                // immediate reload takes the nearby branch only if currentLocation already holds a
                // fix.
                nearbyRequested = true;
                allRequested = false;
                checkLocationPermission();
                loadMerchants();
            }
        });

        allBackground = (RelativeLayout) findViewById(R.id.allBackground);
        allBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the fix and setting allRequested keeps the screen in all mode even
                // while the listener goes on storing fixes.
                currentLocation = null;
                allRequested = true;
                loadMerchants();
            }
        });

        // onConnected starts the permission chain, while a failed or suspended connection falls
        // back to loading merchants without a location.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 34992, this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        apiClient.connect();
        // The spinner stays up until startLocationUpdates or a request callback hides it.
        showProgress(true);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // finish is called even after the default back handling.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any fix from before the pause is dropped, so the list waits for a fresh one.
        currentLocation = null;
        // The listener is null until startLocationUpdates has created it, so the first resume
        // registers nothing. Later resumes re-register it on both providers every 500 ms with no
        // minimum distance and reset locationLoaded so that the first new fix reloads the list.
        if (locationListener != null) {
            locationLoaded = false;
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,  500, 0.0f,  locationListener);
            } catch (SecurityException e) { }
        }
    }


    /**
     * Both fine and coarse permission must be granted to go straight to the settings check.
     * Otherwise the answer comes back through onRequestPermissionsResult with
     * permissionRequestCode.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            checkLocationSettings(apiClient,this);
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                    permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first grant result, the fine-location one, decides between checking
            // settings and falling back.
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.checkLocationSettings(apiClient, ActMerchant.this);

                } else {
                    // Permission denied: fall back to the full merchant list.
                    if (nearbyRequested) {
                        Toast.makeText(this, R.string.allow_location_permissions, Toast.LENGTH_LONG).show();
                    }
                    // The fallback still reloads, and with no fix held that gives the
                    // all-merchants list.
                    loadMerchants();
                }
                return;
            }
        }
    }

    /**
     * The category list is looked up by the same id as merchantsListView, so both fields refer to
     * one view. An empty result hides it and shows the empty layout, which loadMerchants hides
     * again on its next call.
     */
    private void showCategories(ArrayList<MerchantCategoryResponse> categories) {
        if (categories.size() != 0) {
            categoriesListView = (ListView) findViewById(R.id.lstMerchantsMain);
            CategoryAdapter adapter = new CategoryAdapter(
                    ActMerchant.this, R.layout.act_merchants_horizontal_list, categories);

            categoriesListView.setAdapter(adapter);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            merchantsListView.setVisibility(View.GONE);
        }
    }

    /**
     * Feeds one category's horizontal row of merchants; each category row gets its own instance
     * holding its own copy of the merchant list.
     */
    class MerchantAdapter extends RecyclerView.Adapter<MerchantAdapter.MerchantHolder> {
        private ArrayList<MerchantResponse> merchants;

        class MerchantHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            ImageView logoView;
            ImageView profileView;

            public MerchantHolder(View v) {
                super(v);
                nameText = (TextView) v
                        .findViewById(R.id.merchant_name);
                logoView = (ImageView) v.findViewById(R.id.merchant_logo);
                profileView = (ImageView) v.findViewById(R.id.ivMerchantProfile);
            }

        }



        public MerchantAdapter(ArrayList<MerchantResponse> merchants) {

            this.merchants = merchants;
        }



        @Override
        public MerchantHolder onCreateViewHolder(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.act_merchants_horizontal_list_item, parent, false);

            return new MerchantHolder(v);
        }

        @Override
        public int getItemCount() {
            return merchants.size();
        }

        @Override
        public void onBindViewHolder(MerchantHolder holder, int position) {

            // Kept final so the profile click listener below can use it after binding.
            final MerchantResponse merchant = merchants.get(position);

            holder.nameText.setText(merchant.getName());


            // A logo is loaded only for a non-blank path. The fallback drawable is used when the
            // path is blank or the loader throws, so a recycled row never keeps another logo.
            if (!isBlank(merchant.getLogoImagePath()))
                try {
                    ImageLoader.getInstance(ActMerchant.this).load(merchant.getLogoImagePath()).into(holder.logoView);
                }catch(Exception ex) {
                    holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ft_favourite));
                }
            else
                holder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.ft_favourite));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row click reads the merchant again by the position captured when the row
                    // was bound.
                    final MerchantResponse merchant = merchants.get(position);
                    Intent i = null;
                    MerchantType merchantType=null;
                    // In favourite mode the merchant is passed as Normal_merchant. Otherwise the
                    // payment screen depends on the OS level: ActPayment from API 23 (M) upward,
                    // ActPaymentLower below it, both with Search_merchant.
                    if(addFavourite) {
                        i = new Intent(ActMerchant.this, ActFavourite.class);
                        merchantType = MerchantType.Normal_merchant;
                    }

                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            i = new Intent(ActMerchant.this, ActPayment.class);


                        } else {
                            i = new Intent(ActMerchant.this, ActPaymentLower.class);
                        }
                        merchantType = MerchantType.Search_merchant;
                    }

                    // payee_type carries the enum constant's name, for example "Search_merchant",
                    // rather than the enum itself.
                    i.putExtra("payee_type", merchantType.name());
                    i.putExtra("id", merchant.getId());
                    i.putExtra("name", merchant.getName());
                    i.putExtra("logo", merchant.getLogoImagePath());
                    i.putExtra("accountFormat", merchant.getAccountFormat());

                    startActivity(i);

                }
            });

            // The profile icon is reset on every bind and moved to the top of its parent's drawing
            // order. Its own listener opens the profile with the merchant id instead of running
            // the row action.
            holder.profileView.setImageResource(R.drawable.ic_merchant_profile_blue);
            holder.profileView.bringToFront();
            holder.profileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActMerchant.this, ActMerchantProfileMain.class);
                    intent.putExtra("merchantId", merchant.getId());
                    startActivity(intent);
                }
            });

        }

    }

    /**
     * Static so it can be given any client and activity. It builds a location request and asks the
     * Settings API whether the device's settings meet it, then acts on the status code in the
     * callback.
     */
    public static void checkLocationSettings(final GoogleApiClient client, final ActMerchant activity) {

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(100);
        locationRequest.setInterval(10000*3); //30 seconds
        locationRequest.setFastestInterval(5000); //5 seconds
        LocationSettingsRequest.Builder builder
                = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Asks for the settings resolution to be offered whenever the check can fix the settings.
        builder.setAlwaysShow(true);

        LocationServices.SettingsApi.checkLocationSettings(client, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // Any status code other than the three handled below falls through without loading
                // or starting anything.
                switch (status.getStatusCode()) {
                    case 0:
                        // All location settings are satisfied. The client can
                        // initialize location
                        // requests here.
                        activity.startLocationUpdates();
                        break;
                    case 6:
                        // Location settings are not satisfied. But could be
                        // fixed by showing the user
                        // a dialog.

                        // Show the dialog and check the result in onActivityResult().
                        activity.loadMerchants();
                        try {

                            status.startResolutionForResult(activity, settingsRequestCode);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case 8502:
                        // Location settings are not satisfied. However, we have
                        // no way to fix the
                        // settings so we won't show the dialog.
                        activity.loadMerchants();
                        Toast.makeText(activity, "SETTINGS_CHANGE_UNAVAILABLE", Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }

    /**
     * Hides the spinner first. Even after the settings check passes, this still checks the GPS
     * provider directly and shows the dialog if it is off, without registering a listener.
     */
    private void startLocationUpdates() {
        try {
            showProgress(false);
            if (!locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                //GPS is not enable then ask to enable
                showGpsDialog();
            } else {
                locationEnabled=true;
                // An earlier listener is unregistered before it is replaced, so repeated calls do
                // not leave two listeners receiving updates.
                if (locationListener != null) locationManager.removeUpdates(locationListener);
                // Create the location request
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Every fix overwrites currentLocation, but only the first one after a
                        // reset triggers a reload. Later fixes are used by the next reload the
                        // user starts.
                        currentLocation = location;
                        System.out.println(logTag+" : Location bb- Latitude = " + location.getLatitude());
                        System.out.println(logTag+" : Location bb- Longitude = " + location.getLongitude());
                        if (!locationLoaded) {
                            loadMerchants();
                            locationLoaded=true;
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        // Resetting locationLoaded lets the next fix from this provider reload the
                        // list.
                        locationLoaded=false;
                        if (!providerNoticeShown) {
                            loadMerchants();
                            providerNoticeShown = true;
                        }
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // Dropping the fix makes the next reload fall back to the all-merchants
                        // list.
                        currentLocation = null;
                        locationLoaded=false;
                        if (!providerNoticeShown) {
                            loadMerchants();
                            providerNoticeShown = true;
                        }
                    }
                };
                // Request location updates
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,  500, 0.0f,  locationListener);

            }
        } catch (SecurityException e) { }
    }


    /**
     * The dialog cannot be dismissed with back; its only button opens the system location source
     * settings. Coming back runs onResume, which re-registers only a listener that was created
     * earlier.
     */
    private void showGpsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.enable_gps))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.enable),
                        new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.dismiss();
                            }
                        })

        ;
        builder.show();
    }

    /**
     * Called from the UI, the permission result, the settings check, the location listener and the
     * connection callbacks. Each call redraws the mode controls and sends a new request; it does
     * not cancel one already running.
     */
    public void loadMerchants() {

        // When searchQuery is empty the encoded copy is empty too, so the all URL is just the
        // search base.
        final String apiUrl;

        // The query is percent-encoded into a local copy, e.g. "coffee shop" becomes
        // "coffee%20shop". searchQuery itself keeps the raw text, which getNearbyMerchantsUrl
        // encodes itself.
        final String encodedQuery = android.net.Uri.encode(searchQuery);

        // Undoes the empty-state view an earlier empty result may have left.
        emptyLayout.setVisibility(View.GONE);
        merchantsListView.setVisibility(View.VISIBLE);

        // allRequested wins over any fix the listener has stored since the All button was pressed.
        if (allRequested) {
            currentLocation = null;
        }

        // Nearby mode shows the seek bar and range title and selects the nearby icon.
        if (currentLocation != null) {
            allBackground.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_dark_blue));
            nearbyBackground.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_dark_blue));

            allIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.location_all_normal));
            nearbyIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.location_nearby_selected));


            distanceSeekBar.setVisibility(View.VISIBLE);
            distanceLabel.setVisibility(View.VISIBLE);
            seekBarLayout.setVisibility(View.VISIBLE);
            setupActionBar(rangeLabel, R.drawable.back, true,
                    R.drawable.map_icon, true);

            // The seek bar value is used unchanged as the search radius, in the km unit the title
            // shows; for example 2.5 is sent as 2.5.
            double progress = Double.parseDouble(String.valueOf(distanceSeekBar.getProgressDouble()));
            apiUrl = ApiClient.getSettings().getNearbyMerchantsUrl(searchQuery, currentLocation.getLatitude(), currentLocation.getLongitude(), progress);

        }
        else {


            allBackground.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_dark_blue));
            nearbyBackground.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_dark_blue));

            allIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.location_all_selected));
            nearbyIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.location_nearby_normal));

            distanceSeekBar.setVisibility(View.GONE);
            distanceLabel.setVisibility(View.GONE);
            seekBarLayout.setVisibility(View.GONE);
            setupActionBar(getResources().getString(R.string.all_merchants), R.drawable.back, true,
                    R.drawable.map_icon, true);
            // All mode hides the seek bar and appends the encoded query straight to the search
            // base URL.
            apiUrl = ApiClient.getSettings().getMerchantSearchUrl() + encodedQuery;
        }



        // Both permissions must be denied for locationEnabled to be cleared here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            locationEnabled = false;
        }
        // This runs after either branch and overrides the nearby icon, so a network-only fix with
        // GPS off still shows the gps_disabled icon next to a nearby list.
        if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) || !locationEnabled) {
            nearbyIcon.setBackground(ContextCompat.getDrawable(this, R.drawable.gps_disabled));
        }
        showProgress(true);

        // The device id is sent with every merchant request.
        String deviceId = DeviceInfo.getDeviceId(this);

        ApiClient.getRequestManager(this)
                .sendRequest(null,apiUrl,deviceId,new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int statusCode) {

                        boolean hasError=false;
                        // Only status 200 is parsed. The body is read as an array wrapper, and
                        // each element is turned back into JSON text and parsed as one category
                        // with its merchants.
                        if (statusCode==200) {
                            com.google.gson.Gson mapper = new com.google.gson.Gson();
                            try {
                                IpayResponseArray ipayResponseArray = mapper.fromJson(result, IpayResponseArray.class);
                                ArrayList<MerchantCategoryResponse> categories = new ArrayList<MerchantCategoryResponse>();
                                JSONArray responseJsonArray = new JSONArray(ipayResponseArray.getResponseObject().toString());
                                for (int i = 0; i < responseJsonArray.length(); i++) {
                                    String jsonString = responseJsonArray.get(i).toString();
                                    MerchantCategoryResponse category = mapper.fromJson(jsonString, MerchantCategoryResponse.class);
                                    categories.add(category);
                                }

                                showCategories(categories);

                            } catch(Exception ex){
                                // Any failure while parsing the array, including a body that holds
                                // an object, moves on to reading the body as an error object.
                                ex.printStackTrace();
                                try {

                                // Not a category array: read the error object instead
                                IpayResponseObject ipayResponseObject=mapper.fromJson(result,IpayResponseObject.class);
                                String responseJsonObject=ipayResponseObject.getResponseObject().toString();
                                IpayError ipayError=mapper.fromJson(responseJsonObject,IpayError.class);

                                // An error code matching "504", compared ignoring case, shows the
                                // connection dialog. Any other code shows the server's message,
                                // and a missing message or a second parse failure leaves hasError
                                // set.
                                String connectionErrorCode ="504";

                                if(ipayError.getErrorCode().equalsIgnoreCase(connectionErrorCode)){
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, Integer.parseInt(connectionErrorCode), getString(R.string.close));
                                } else {
                                    if(ipayError.getErrorMessage()!=null) {
                                        showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                    } else {
                                        hasError=true;
                                    }

                                }
                                } catch (Exception parseEx) {
                                    hasError=true;
                                }
                            }
                        }else {
                            hasError=true;
                        }

                        if(hasError) {
                            // Non-200 statuses and unreadable errors all end in one generic server
                            // error dialog.
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }

                        // The spinner is hidden after the request ends, whether it succeeded or
                        // failed.
                        showProgress(false);
                    }
                });

    }

    /**
     * One vertical row per category, each with a header and a horizontal RecyclerView of that
     * category's merchants.
     */
    class CategoryAdapter extends ArrayAdapter {
        /**
         * The empty list set here is replaced by the caller's list in the constructor.
         */
        private ArrayList<MerchantCategoryResponse> categories = new ArrayList<>();
        private int layoutId;
        private Context context;

        class CategoryHolder {
            TextView header;
            RecyclerView merchantsRecycler;
        }

        public CategoryAdapter(Context context, int layoutId, ArrayList<MerchantCategoryResponse> categories) {

            super(context, layoutId, categories);
            this.layoutId = layoutId;
            this.context = context;
            this.categories = categories;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            CategoryHolder holder = null;

            // A new row is inflated and set up once, with a horizontal layout manager and default
            // animator. A recycled row gets the same holder back from its tag.
            if (view == null) {

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutId, parent, false);

                holder = new CategoryHolder();
                holder.header = (TextView) view
                        .findViewById(R.id.cat_header);
                holder.merchantsRecycler = (RecyclerView) view
                        .findViewById(R.id.lst_merchantsSub);

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.HORIZONTAL, false);

                holder.merchantsRecycler.getRecycledViewPool().clear();
                holder.merchantsRecycler.setLayoutManager(mLayoutManager);
                holder.merchantsRecycler.setItemAnimator(new DefaultItemAnimator());

                view.setTag(holder);

            } else {
                holder = (CategoryHolder) view.getTag();
            }

            // The merchants are copied, and a new MerchantAdapter is set every time a row is
            // bound. A recycled row therefore always shows the merchants of the category now at
            // its position.
            ArrayList<MerchantResponse> merchants = new ArrayList<>();

            merchants.addAll(categories.get(position).getMerchants());
            RecyclerView.Adapter<MerchantAdapter.MerchantHolder> mAdapter;
            mAdapter = new MerchantAdapter(merchants);
            holder.merchantsRecycler.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();


            holder.header.setText(categories.get(position).getDescription());

            return (view);
        }
    }

    //region Redirect To Map
    public void openMerchantsMap() {
        Intent intent = new Intent(this, ActMerchantsMap.class);
        startActivity(intent);
    }
    //endregion


    public boolean actionBarClick(View v) {

        switch (v.getId()) {
            case R.id.ivActionBarLeft: {
                onBackPressed();
                break;
            }
            case R.id.ivActionBarRight: {
                openMerchantsMap();
            }
        }
        return true;
    }



    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {
        System.out.println(logTag+" : onConnectionFailed");
        loadMerchants();

    }

    @Override
    public void onConnected(Bundle bundle) {

        System.out.println(logTag+" : onConnected");
        // Ask for permission if not available
        checkLocationPermission();

    }

    @Override
    public void onConnectionSuspended(int i) {
        System.out.println(logTag+" : onConnectionSuspended");
        loadMerchants();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(locationListener != null) locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Check for the integer request code originally supplied to the settings resolution.
        if (requestCode == settingsRequestCode) {
            switch (resultCode) {
                case RESULT_OK:
                    System.out.println(logTag+" : Location enabled by user!");
                    startLocationUpdates();
                    break;
                case RESULT_CANCELED:
                    System.out.println(logTag+" : Location not enabled, user cancelled.");
                    break;
                default:
                    break;
            }
        } else if (requestCode == 504) {
            finish();
        }
    }
}
