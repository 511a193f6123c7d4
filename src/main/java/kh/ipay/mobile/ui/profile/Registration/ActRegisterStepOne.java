/*
 * Runs the first registration screen: a terms page whose accept button reveals a form for names,
 * email and a phone number with a country picker, then asks for location permission. loadCountries
 * fetches the allowed countries through the API client, fills two parallel lists of country name
 * codes and number patterns, and limits the picker to those countries. On submit,
 * submitRegistration checks the fields in a fixed order, saves them to preferences and passes
 * them, with the latest location, to ActReagisterStepTwo. Location comes from GPS and network
 * updates that start once permission is granted, and the listener keeps only the first fix it
 * receives.
 */
package kh.ipay.mobile.ui.profile.Registration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import format.NameFormatter;

import dialog.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import json.JsonMapper;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ccp.hbb20.CountryCodePicker;
import kh.ipay.mobile.models.profile.Registration.CountriesDetails;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

import api.ResponseListener;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

public class ActRegisterStepOne extends ActCommon {
    private Button guestButton;
    /**
     * mobileNumber holds the dialling code followed by the local digits. countryCode tracks the
     * picker's dialling code so that a change of country can be detected.
     */
    private String firstName, lastName, email, mobileNumber, countryCode;
    private EditText firstNameInput, lastNameInput, emailInput, mobileInput;
    private CountryCodePicker countryPicker;
    /**
     * The saved mobile number with its saved dialling code cut off, used to refill the number
     * field.
     */
    private String localNumber;
    /**
     * Name code of the first country in the server's list.
     */
    String defaultCountryCode;

    /**
     * Passed to requestPermissions; onRequestPermissionsResult matches the same value, 10, to
     * recognise the answer.
     */
    private final int locationRequestCode = 10;
    public Location lastLocation = null; //This is a location object where we get our location co-ords from
    LocationManager locationManager; //This is the system service that provides location updates
    LocationListener locationListener; //This is a listener that checks location changes and filters events sent by the LocationManager
    /**
     * The listener sets this to false after its first fix and nothing sets it back, so later
     * updates never replace lastLocation.
     */
    boolean awaitingFirstFix = true;
    boolean locationPermissionGranted = false; //A boolean to track weather the user has granted use permission to access their location data
    /**
     * Parallel lists filled by loadCountries: entry i of countryRegexes is the number pattern for
     * the country whose name code is entry i of countryCodes. Both stay empty until the response
     * arrives, so no pattern check applies before then.
     */
    List<String> countryCodes = new ArrayList<>();
    List<String> countryRegexes = new ArrayList<>();

    RelativeLayout termsLayout;
    RelativeLayout registerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register_step_one);

        setupActionBar(getResources().getString(R.string.create_account), R.drawable.back, true, 0, false);

        hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_regiter_two));
        // The accept button's listener reads termsLayout and registerLayout only when tapped, and
        // by then onCreate has assigned them below.
        setupTermsView();

        firstNameInput = findViewById(R.id.etFirstName);
        lastNameInput = findViewById(R.id.etLastName);
        mobileInput = findViewById(R.id.etMobileNo);
        emailInput = findViewById(R.id.etEmail);
        guestButton = findViewById(R.id.btnGuest);
        termsLayout = findViewById(R.id.lytTandC);
        registerLayout = findViewById(R.id.lytRegiter);

        countryPicker = findViewById(R.id.ccp);
        loadCountries();
        countryPicker.setFlagSize(40);
        // Records the dialling code selected before any change, so the listener below can tell
        // whether a later selection is a different code.
        countryCode = countryPicker.getSelectedCountryCode();

        countryPicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Clears the typed number only when the dialling code really changes, because the
                // local digits belong to the previous country.
                if(!Objects.equals(countryCode, countryPicker.getSelectedCountryCode()))
                    mobileInput.setText("");
                countryCode = countryPicker.getSelectedCountryCode();
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); //Instantiate the locationManager

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Prefills the fields saved earlier by submitRegistration or by the back button in
        // actionBarClick.
        if (app.getPreferences().getFirstName() != null)
            firstNameInput.setText(app.getPreferences().getFirstName());
        if (app.getPreferences().getLastName() != null)
            lastNameInput.setText(app.getPreferences().getLastName());
        if (app.getPreferences().getEmail() != null)
            emailInput.setText(app.getPreferences().getEmail());

//Validate the input and continue to the next step
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });

    }

    /**
     * Validates the form, shows at most one error, and opens the next step only when every check
     * passes and location permission is held.
     */
    private void submitRegistration(){
        // Goes false on any failed check below; the next screen opens only if it is still true.
        boolean locationGranted = true;
        // Clears errors left from an earlier tap so that only the current failure is marked.
        emailInput.setError(null);
        mobileInput.setError(null);
        firstNameInput.setError(null);
        lastNameInput.setError(null);


        email = emailInput.getText().toString();
        // The dialling code is put in front of the typed digits, e.g. code "855" and input
        // "12345678" give "85512345678".
        mobileNumber = countryPicker.getSelectedCountryCode() + mobileInput.getText().toString();
        firstName = NameFormatter.format(firstNameInput.getText().toString());
        lastName = NameFormatter.format(lastNameInput.getText().toString());
        // Looks up the picker's name code, such as "KH", in countryCodes. An index of -1 leaves
        // countryRegex null, so the pattern check is skipped.
        int countryIndex = this.countryCodes.indexOf(countryPicker.getSelectedCountryNameCode());
        String countryRegex = countryIndex >= 0 ? countryRegexes.get(countryIndex) : null;

        // The else-if chain stops at the first failing field, so each tap reports a single
        // problem.
        if (TextUtils.isEmpty(firstName)) {
            firstNameInput.requestFocus();
            firstNameInput.setError(getString(R.string.fname_required));
            locationGranted = false;
        }
        else if (TextUtils.isEmpty(lastName)) {
            lastNameInput.requestFocus();
            lastNameInput.setError(getString(R.string.lname_required));
            locationGranted = false;
        }
        else if (TextUtils.isEmpty(mobileNumber)) {
            mobileInput.requestFocus();
            mobileInput.setError(getString(R.string.mobile_required));
            locationGranted = false;
        } else if(countryRegex != null && !Pattern.compile(countryRegex).matcher(this.mobileInput.getText().toString()).matches()){
            // The pattern is matched against the local digits only, without the dialling code, and
            // matches() needs the whole input to fit. A number that fits goes on to the email check.
            showError(getString(R.string.error),
                    getString(R.string.invalid_number) + " \""+countryPicker.getSelectedCountryName()+"\"",
                    DialogType.ERROR, getString(R.string.close));
            locationGranted = false;
        }
        else if (!TextUtils.isEmpty(email) && !isValidEmail(email)) {
            emailInput.requestFocus();
            emailInput.setError(getString(R.string.error_invalid_email));
            locationGranted = false;
        }
        else {
            // Permission is checked only after all fields pass. Without it the user sees an error,
            // the request is made, and they must tap again after granting.
            if (hasLocationPermission()) {
            } else {
                locationGranted = false;
                showError(getString(R.string.error),
                        getString(R.string.permision_required_location), DialogType.ERROR, getString(R.string.close));
                requestLocationPermission();
            }
        }

        if(locationGranted){
            Intent intent = new Intent(ActRegisterStepOne.this, ActReagisterStepTwo.class);

            app.getPreferences().setFirstName(firstName);
            app.getPreferences().setLastName(lastName);
            app.getPreferences().setEmail(email);
            app.getPreferences().setMobileNumber(mobileNumber);
            app.getPreferences().setCountryCode(countryPicker.getSelectedCountryCode());

            intent.putExtra("fname", firstName);
            intent.putExtra("lname", lastName);
            intent.putExtra("email", email);
            intent.putExtra("mobile", mobileNumber);

            //Pass the current location to the next activity
            if(lastLocation != null){
                intent.putExtra("lat", lastLocation.getLatitude());
                intent.putExtra("long", lastLocation.getLongitude());
            }
            else{
                intent.putExtra("lat", 0.0);
                intent.putExtra("long", 0.0);
            }
            // Forwards the "code" extra, if this screen received one, unchanged to the next step.
            if(getIntent().hasExtra("code"))
                intent.putExtra("code", getIntent().getStringExtra("code"));
            startActivity(intent);
        }
    }

    /**
     * Both fine and coarse permissions must be granted; a true result also sets
     * locationPermissionGranted.
     */
    private boolean hasLocationPermission() {
        //A method to check weather the user has granted the necessary permission
        if((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)){
                locationPermissionGranted = true;
                return true;
        } else {
            return false;
        }
    }

    /**
     * Registers one listener with both the GPS and network providers, first seeding lastLocation
     * from the last known GPS fix.
     */
    private void startLocationUpdates() {
        //A method to start the location service
        try {
            showProgress(false);
            // With GPS off the user is sent to the system location settings and no updates are
            // registered on this call.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){//First check if the GPS provider if available
                Intent intent = new Intent();//If the gps is disabled the redirect the user to the phone settings page.
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }else{
                // Unregisters any earlier listener so that repeated calls never leave two
                // listeners receiving updates.
                if (locationListener != null)
                    locationManager.removeUpdates(locationListener);
                //Create an interface that declares how to handle location events
                locationListener = new LocationListener() {
                    @Override // Attempts to get the first fix
                    public void onLocationChanged(Location location) {
                        if (awaitingFirstFix) {
                            lastLocation = location;
                            awaitingFirstFix = false;
                        }

                    }

                    //Probably not needed but the methods need to be implemented
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        lastLocation = null;
                    }
                };//This interface can be implemented anonymously (just like the on click listener)
                if (locationManager != null){
                    // May return null. If it is not null, the first fix the listener receives
                    // still replaces it while awaitingFirstFix is true.
                    lastLocation =
                            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); //Get the last known good location and set this to the public location object that was created
                }
                //Get the location updates provided by the GPS and network providers
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
            }

        } catch (SecurityException ex) {
            // Thrown if a permission is missing when updates are requested; it is only printed and
            // no updates run.
            ex.printStackTrace();
        }
    }

    /**
     * Starts updates right away when both permissions are held; otherwise the answer arrives later
     * in onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        //This method requests the users permission to use their location data
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED)&&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
            startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(ActRegisterStepOne.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
        }
    }

    protected void loadCountries() {
        String username = this.app.getPreferences().getCountriesUrl();
        String password = this.app.getPreferences().getPassword();
        try {
            // The progress indicator stays up until the callback below hides it, whatever the
            // result.
            this.showProgress(true);
            this.app.getApiClient(this).getCountries(null, username, password, new ResponseListener() {
                @Override
                public void onRequestComplete(String body, int code) {
                    showProgress(false);
                    if (code == 200) {
                        final Gson jsonMapper = new Gson();
                        try {
                            IpayResponseArray ipayResponseArray = jsonMapper.fromJson(body, IpayResponseArray.class);
                            // The response object is turned back into text and read as a JSON
                            // array so that each element can be mapped to CountriesDetails.
                            JSONArray jsonArray = new JSONArray(ipayResponseArray.getResponseObject().toString());
                            int i = 0;
                            for (; i < jsonArray.length(); i++) {
                                CountriesDetails countriesDetails = jsonMapper.fromJson(jsonArray.getJSONObject(i).toString(), CountriesDetails.class);
                                countryCodes.add(countriesDetails.getCode());
                                countryRegexes.add(countriesDetails.getRegex());
                                // Only the first entry sets the starting selection. A saved
                                // dialling code such as "855" is parsed as an integer; without
                                // one, the first country's name code is used.
                                if(i == 0) {
                                    defaultCountryCode = countriesDetails.getCode();
                                    if (app.getPreferences().getCountryCode() != null) {
                                            countryPicker.setCountryForPhoneCode(Integer.parseInt(app.getPreferences().getCountryCode()));
                                    }
                                    else{
                                        countryPicker.setCountryForNameCode(defaultCountryCode);
                                    }
                                    if(app.getPreferences().getMobileNumber() != null){
                                        // Cuts the saved dialling code off the saved number, e.g.
                                        // "85512345678" minus the three characters of "855" gives
                                        // "12345678".
                                        localNumber = app.getPreferences().getMobileNumber().substring(app.getPreferences().getCountryCode().length());
                                        mobileInput.setText(localNumber);
                                    }
                                }
                            }
                            // If present, KH replaces whatever selection the first entry made.
                            if (countryCodes.contains("KH")) {
                                countryPicker.setCountryForNameCode("KH");
                            }

                            // Restricts the picker to the server's countries, e.g. codes ["KH",
                            // "TH"] give "KH,TH".
                            String customCountries = String.join(",", countryCodes);
                            countryPicker.setCustomMasterCountries(customCountries);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Error code "504" shows the connection dialog, and other errors show
                            // the server message when there is one; a body that is no error
                            // envelope, such as a list that failed above, gives the generic error.
                            showServerError(new JsonMapper(), body);
                        }

                    } else {
                        // Any status other than 200 shows the generic server error without reading
                        // the body.
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                getString(R.string.close));
                    }
                }
            });
        } catch (Exception ex) {
            // Covers failures raised while starting the request itself, before any callback.
            this.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                    getString(R.string.close));
        }
    }

    /**
     * Loads the bundled terms page; its accept button swaps the terms for the form and asks for
     * location permission.
     */
    public void setupTermsView(){
        WebView webView = findViewById(R.id.wvTerms);
        Button button = findViewById(R.id.cbTerms);
        webView.loadUrl("file:///android_asset/terms.html") ;
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                termsLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
                // Location permission is first requested at the moment the terms are accepted.
                requestLocationPermission();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked, which is fine location, as it is listed first in
            // requestPermissions.
            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionGranted = true;
                    startLocationUpdates();
                }
            }
        }
    }

    /**
     * Returns true for every view, so every click counts as handled, even those that do nothing
     * here.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            // Going back saves the fields exactly as typed. Names are not formatted, and the
            // number is stored after its dialling code, as submitRegistration stores it, so
            // loadCountries can cut the code off again.
            app.getPreferences().setFirstName(firstNameInput.getText().toString());
            app.getPreferences().setLastName(lastNameInput.getText().toString());
            app.getPreferences().setEmail(emailInput.getText().toString());
            app.getPreferences().setMobileNumber(countryPicker.getSelectedCountryCode() + mobileInput.getText().toString());
            app.getPreferences().setCountryCode(countryPicker.getSelectedCountryCode());
            openMainScreen();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener so that no location updates reach this activity after it is
        // destroyed.
        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

}
