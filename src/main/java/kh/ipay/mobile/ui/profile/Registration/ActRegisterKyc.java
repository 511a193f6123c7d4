/*
 * Runs the identity-photo step of registration or profile review: the user takes a KYC photo and
 * an NIC/passport photo with the camera, the images are uploaded, and a KYC update request
 * carrying the returned image URLs and a GPS position is posted to the server. onCreate reads the
 * "profile", "userstatus" and "username" extras, checks camera permission, binds the views and
 * loads the customer, whose data and the userStatus value decide the texts, status badges and
 * which photos must be retaken. Camera results come back through onActivityResult under request
 * codes 1040 and 1041, which fill the shared URI, file-name and ready fields that the submit
 * button later reads. A successful submission opens a dialog with code 1010, which leads through
 * onActivityResult to PIN setup or to the home screen.
 */
package kh.ipay.mobile.ui.profile.Registration;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;

import upload.ImageUploadTask;
import upload.UploadCallback;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;
import network.ResponseCode;

import callback.ApiCallback;

import com.squareup.picasso.Picasso;

import api.ResponseListener;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.profile.KycUpdateRequest;
import kh.ipay.mobile.models.profile.RegisterSuccessResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.settings.ActPin;

public class ActRegisterKyc extends ActCommon {

    /**
     * Requested together under code 1 by hasCameraPermissions, and onRequestPermissionsResult
     * reads grantResults in this same order. On API 33 and above the second entry is
     * READ_MEDIA_IMAGES, otherwise READ_EXTERNAL_STORAGE.
     */
    private static String[] cameraPermissions = { Manifest.permission.CAMERA, Build.VERSION. SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Requested under code 2 by hasLocationPermissions; the answer only updates locationPermitted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * The manager is obtained in onCreate. The listener is replaced on every startLocationUpdates
     * call and unregistered in onDestroy, so at most one listener from this activity is registered
     * at a time.
     */
    LocationManager locationManager;
    LocationListener locationListener;

    TextView
            helloText, doItLaterText, nicTitleText, nicPpDescriptionText, detail1Text, detail2Text, kycStatusText, nicStatusText,
            kycDescriptionText, kycRedStar, nicRedStar, kycRemarkText, nicRemarkText;

    ImageView kycInfoIcon, nicPpInfoIcon, kycImageView, nicImageView, kycRetakeIcon, nicRetakeIcon,
            nicStatusIcon, kycStatusIcon;

    Button guestButton;

    /**
     * Null until loadCustomerProfile gets a successful response. launchCamera, the submit button
     * and both submit methods read it, so they depend on the profile having loaded first.
     */
    Customer customer;

    /**
     * Each URI field holds "file:" plus the absolute path of the photo file, later replaced by
     * what compressImage returns. Each path field holds only the text after the last "/", used as
     * the document name for the upload; for example "file:/x/pics/Ann_171.jpg" gives
     * "Ann_171.jpg". The path fields stay null until a photo has been taken in that slot.
     */
    String
            kycImageUri, nicImageUri, kycImagePath, nicImagePath;

    /**
     * Set in launchCamera and passed to compressImage in onActivityResult, so it refers to the
     * directory of the most recent capture.
     */
    File imageDir;

    LinearLayout kycLayout, nicLayout, messageLayout;

    /**
     * Used by requestLocationPermission. Its grant starts location updates at once, unlike code 2
     * from hasLocationPermissions, which only records the answer.
     */
    private final int locationRequestCode = 10;
    /**
     * Seeded from the last known GPS fix, replaced by the first fix the listener accepts, and
     * cleared when a provider is disabled. The submit methods read it when the upload finishes and
     * send "0.0" for both coordinates while it is null.
     */
    public Location lastLocation = null;

    /**
     * waitingForLocation lets the listener accept only one fix; each upload error sets it back to
     * true so the next fix is recorded for a retry. The ready flags are set by a successful
     * capture or by a server status of approved or pending, and the submit button needs both to be
     * true. profileMode comes from the "profile" extra and changes back-button handling and the
     * logout link.
     */
    boolean
            waitingForLocation = true, cameraPermitted = false, locationPermitted = false,
            kycImageReady = false, nicImageReady = false, profileMode = false;

    /**
     * Read from the "userstatus" extra and compared, ignoring case, with "existing", "reject",
     * "reject_logout" and "new" to choose the texts, the status badges, the logout behaviour and
     * the success message.
     */
    String userStatus = "";


    /**
     * When GPS is off, the method only opens the system location settings and registers nothing,
     * so the user must trigger it again after turning GPS on. Otherwise it drops the old listener,
     * creates a new one, seeds lastLocation from the last known GPS fix and listens to both the
     * GPS and network providers. A SecurityException from missing location permission is caught
     * and printed, so no updates start in that case.
     */
    private void startLocationUpdates() {
        try {
            showProgress(false);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            } else {
                if (locationListener != null)
                    locationManager.removeUpdates(locationListener);
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Only the first fix after waitingForLocation becomes true is kept; later
                        // fixes from either provider are ignored until an upload error resets the
                        // flag.
                        if (waitingForLocation) {
                            lastLocation = location;
                            waitingForLocation = false;
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}

                    @Override
                    public void onProviderEnabled(String provider) {}

                    @Override
                    public void onProviderDisabled(String provider) {
                        // After a provider is disabled, a submission without a new fix sends 0.0 /
                        // 0.0.
                        lastLocation = null;
                    }
                };

                // getLastKnownLocation can return null, in which case lastLocation stays null
                // until the listener receives a fix.
                if (locationManager != null)
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                // Both providers share one listener with a 500 ms minimum interval and 0 m minimum
                // distance, so whichever delivers a fix first sets lastLocation.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, locationListener);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * When fine and coarse location are both already granted, updates start at once. Otherwise the
     * request goes out under code 10, and onRequestPermissionsResult starts updates when the first
     * result, fine location, is granted.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
        }
    }

    /**
     * Must run after setContentView and before setClickListeners and before the profile response
     * arrives, because both write to these fields.
     */
    private void bindViews() {
        helloText = (TextView) findViewById(R.id.tvHiUser);
        kycInfoIcon = (ImageView) findViewById(R.id.ivKycInfo);
        nicPpInfoIcon = (ImageView) findViewById(R.id.ivNicPpInfo);
        kycImageView = (ImageView) findViewById(R.id.ivKYC);
        nicImageView = (ImageView) findViewById(R.id.ivNIC_PP);
        kycRetakeIcon = (ImageView) findViewById(R.id.ivKYCRetake);
        nicRetakeIcon = (ImageView) findViewById(R.id.ivNICRetake);
        guestButton = (Button) findViewById(R.id.btnGuest);
        doItLaterText = (TextView) findViewById(R.id.tvDoItLater);
        nicTitleText = (TextView) findViewById(R.id.tvTitleNicPp);
        nicPpDescriptionText = (TextView) findViewById(R.id.tvNicPpDescription);
        kycDescriptionText = (TextView) findViewById(R.id.tvKycDescription);
        detail1Text = (TextView) findViewById(R.id.tvDetail1);
        detail2Text = (TextView) findViewById(R.id.tvDetail2);
        kycLayout = (LinearLayout) findViewById(R.id.lytKyc);
        nicLayout = (LinearLayout) findViewById(R.id.lytNic);
        nicStatusIcon = (ImageView) findViewById(R.id.ivNicStatus);
        kycStatusIcon = (ImageView) findViewById(R.id.ivKycStatus);
        kycStatusText = (TextView) findViewById(R.id.tvKycStatus);
        nicStatusText = (TextView) findViewById(R.id.tvNicStatus);
        kycRedStar = (TextView) findViewById(R.id.redStar1);
        nicRedStar = (TextView) findViewById(R.id.redStar2);
        kycRemarkText = (TextView) findViewById(R.id.tvKycRemark);
        nicRemarkText = (TextView) findViewById(R.id.tvNicRemark);
        messageLayout = (LinearLayout) findViewById(R.id.lytMsg);
    }

    /**
     * The info icons open ActInfo with either "id" or "nic" set to "Y". Each photo view and its
     * retake icon launch the camera under the request code of its slot: 1040 for KYC, 1041 for
     * NIC/passport.
     */
    private void setClickListeners() {
        kycInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActRegisterKyc.this, ActInfo.class);
                intent.putExtra("id", "Y");
                startActivity(intent);
            }
        });
        nicPpInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActRegisterKyc.this, ActInfo.class);
                intent.putExtra("nic", "Y");
                startActivity(intent);
            }
        });
        // Without camera permission the tap shows an error and calls hasCameraPermissions again.
        // That call asks the system once more, and the final answer arrives later in
        // onRequestPermissionsResult.
        kycImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraPermitted)
                    try {
                        // An IOException from creating the temporary photo file is printed, and
                        // the camera is not opened.
                        launchCamera(1040);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                else {
                    showError(getString(R.string.register_failed),
                            getString(R.string.permision_required_camera_storage), DialogType.ERROR,
                            getString(R.string.close));
                    // The value stored here is the state at the moment of the check; a grant given
                    // in the dialog that follows updates cameraPermitted again through request
                    // code 1.
                    cameraPermitted = hasCameraPermissions(ActRegisterKyc.this);
                }
            }
        });
        // Same flow as the KYC view, but code 1041 makes onActivityResult fill the NIC/passport
        // fields.
        nicImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraPermitted)
                    try {
                        launchCamera(1041);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                else {
                    showError(getString(R.string.register_failed),
                            getString(R.string.permision_required_camera_storage), DialogType.ERROR,
                            getString(R.string.close));
                    cameraPermitted = hasCameraPermissions(ActRegisterKyc.this);
                }
            }
        });
        // The retake icon repeats the KYC capture, replacing the current KYC photo and its URI and
        // file name.
        kycRetakeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraPermitted)
                    try {
                        launchCamera(1040);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                else {
                    showError(getString(R.string.register_failed),
                            getString(R.string.permision_required_camera_storage), DialogType.ERROR,
                            getString(R.string.close));
                    cameraPermitted = hasCameraPermissions(ActRegisterKyc.this);
                }
            }
        });
        // Same retake flow for the NIC/passport slot; only the error title differs from the other
        // three handlers.
        nicRetakeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraPermitted)
                    try {
                        launchCamera(1041);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                else {
                    showError(getString(R.string.error),
                            getString(R.string.permision_required_camera_storage), DialogType.ERROR,
                            getString(R.string.close));
                    cameraPermitted = hasCameraPermissions(ActRegisterKyc.this);
                }
            }
        });
        // The button submits. It first needs both ready flags, then camera permission, then
        // location permission. When only the KYC photo is ready, the message names the missing
        // document from the customer's data: with NIC empty and passport "X" it asks for the
        // passport photo. When both NIC and passport are filled, no message is shown.
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nicImageReady || kycImageReady) {
                    if (nicImageReady) {
                        if (kycImageReady) {
                            if (cameraPermitted) {
                                if (hasLocationPermissions(ActRegisterKyc.this)) {
                                    // Location updates start here, and lastLocation is read only
                                    // after the upload completes, which gives a fix time to
                                    // arrive. A slot that is ready only because of its server
                                    // status has a null path and is not uploaded; if neither path
                                    // is set, nothing is uploaded.
                                    startLocationUpdates();
                                    if (kycImagePath != null && nicImagePath != null)
                                        uploadKycAndNicImages();
                                    else if (kycImagePath != null)
                                        uploadKycImage();
                                    else if (nicImagePath != null)
                                        uploadNicImage();
                                } else {
                                    // Location is missing: hasLocationPermissions has already
                                    // asked under code 2, and requestLocationPermission asks under
                                    // code 10, whose grant starts updates. The user has to tap
                                    // again to upload.
                                    showError(getString(R.string.error),
                                            getString(R.string.permision_required_location), DialogType.ERROR,
                                            getString(R.string.close));
                                    requestLocationPermission();
                                }
                            } else {
                                // Camera or storage permission is missing; the check below asks
                                // the system again under code 1.
                                showError(getString(R.string.error),
                                        getString(R.string.permision_required), DialogType.ERROR,
                                        getString(R.string.close));
                                cameraPermitted = hasCameraPermissions(ActRegisterKyc.this);
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.identification_photo_details), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    } else {
                        // Reached only when the KYC photo is ready but the NIC/passport photo is
                        // not. customer must be loaded here, because getNic and getPassport are
                        // called on it.
                        if (customer.getNic().equals("") && customer.getPassport().equals("")) {
                            showError(getString(R.string.error),
                                    getString(R.string.nic_pp_photo_details), DialogType.ERROR,
                                    getString(R.string.close));
                        } else {
                            if (customer.getNic().equals("")) {
                                showError(getString(R.string.error),
                                        getString(R.string.pp_photo_details), DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                if (customer.getPassport().equals("")) {
                                    showError(getString(R.string.error),
                                            getString(R.string.nicphoto_details), DialogType.ERROR,
                                            getString(R.string.close));
                                }
                            }
                        }
                    }
                } else {
                    showError(getString(R.string.error),
                            getString(R.string.identification_photo_details), DialogType.ERROR,
                            getString(R.string.close));
                }
            }
        });
    }

    /**
     * Builds the confirmation from the logout_confirm_dialog layout with its icon hidden. Touching
     * outside does not close it, so the user must pick Yes or No.
     */
    private void showLogoutDialog(Boolean fromBackPress) {
        final Dialog dialog = new Dialog(ActRegisterKyc.this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(ActRegisterKyc.this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);

        Button btnok = (Button)dialog.findViewById(R.id.btnOk);
        Button btncancel = (Button)dialog.findViewById(R.id.btnCancel);
        TextView tvtitle = (TextView)dialog.findViewById(R.id.tvTitle);
        TextView tvmessage = (TextView)dialog.findViewById(R.id.tvmessage);
        ImageView icon = (ImageView)dialog.findViewById(R.id.icoDialog);
        icon.setVisibility(View.GONE);
        tvtitle.setText(getString(R.string.logout));
        tvmessage.setText(getString(R.string.logout_confirm_message));
        btnok.setText(getString(R.string.yes));
        btncancel.setText(getString(R.string.no));
        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes logs out only for the three statuses that use this screen as a blocking
                // step; for any other status it only closes the dialog.
                if (userStatus.equalsIgnoreCase("existing") ||
                        userStatus.equalsIgnoreCase("reject") ||
                        userStatus.equalsIgnoreCase("reject_logout")) {
                    logoutSession();
                }
                dialog.dismiss();
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Chains two uploads: KYC first, then NIC/passport only after the KYC upload succeeds, each
     * after its own refreshNoLoginToken call. Both returned URLs then go to submitKycAndNicUpdate
     * together with lastLocation. A failure at either step shows a server error, resets
     * waitingForLocation and ends the chain, so nothing is submitted.
     */
    public void uploadKycAndNicImages() {
        refreshNoLoginToken(new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int statusCode) {
                // The token callback ignores its result and status code and goes on to the upload
                // either way.
                String docName;
                Bitmap kycBitmap;
                docName = kycImagePath;
                // The bitmap comes from the image view, so what is uploaded is the downsampled
                // bitmap shown on screen rather than the file. The cast requires the view's
                // drawable to be a BitmapDrawable.
                kycBitmap = ((BitmapDrawable) kycImageView.getDrawable()).getBitmap();
                showProgress(true);
                new ImageUploadTask("customerkyc", kycImageUri, docName, kycBitmap, ActRegisterKyc.this, new UploadCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        String url;
                        showProgress(false);
                        // The upload result's string form is taken as the KYC image URL, and the
                        // nested NIC callback below captures it.
                        url = result.toString();

                        // The NIC image is uploaded once the KYC image upload has succeeded
                        refreshNoLoginToken(new ResponseListener() {
                            @Override
                            public void onRequestComplete(String result, int statusCode) {
                                String nicdocName = nicImagePath;
                                Bitmap nicBitmap = ((BitmapDrawable) nicImageView.getDrawable()).getBitmap();
                                showProgress(true);
                                new ImageUploadTask("customernic", nicImageUri, nicdocName, nicBitmap, ActRegisterKyc.this, new UploadCallback() {
                                    @Override
                                    public void onSuccess(Object nicResult) {
                                        String nicurl;
                                        showProgress(false);
                                        nicurl = nicResult.toString();
                                        // The request receives both new URLs; unlike
                                        // submitKycUpdate, no null path is replaced by the
                                        // customer's stored one.
                                        submitKycAndNicUpdate(url, nicurl, lastLocation);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // Lets the location listener accept a fresh fix before the
                                        // user retries.
                                        waitingForLocation = true;
                                        showProgress(false);
                                        showError(getString(R.string.error), getString(R.string.error_server),
                                                DialogType.ERROR, getString(R.string.close));
                                    }
                                }, app).execute();
                            }
                        });
                    }

                    // A KYC upload failure stops the chain before the NIC/passport upload is
                    // attempted.
                    @Override
                    public void onError(Exception e) {
                        waitingForLocation = true;
                        showProgress(false);
                        showError(getString(R.string.error), getString(R.string.error_server),
                                DialogType.ERROR, getString(R.string.close));
                    }
                }, app).execute();
            }
        });
    }

    /**
     * The username is appended directly to the API base URL, for example base ".../customer/" and
     * "ann" give ".../customer/ann", and the device id is sent as the access token. On HTTP 200
     * with a success code, the Customer is parsed and the screen is set up for the current
     * userStatus. An error object with code "504" shows a connection dialog, and other failures
     * show the server's message or a general server error.
     */
    public void loadCustomerProfile(String username) {
        final String url = ActRegisterKyc.this.app.prefs().getApiBaseUrl() + username;
        final String accessToken = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiClient(this).fetch(null, url, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    Gson mapper = new Gson();
                    IpayResponseObject response = mapper.fromJson(result, IpayResponseObject.class);
                    if (ResponseCode.success.matches(response.getResponseCode())) {
                        customer = mapper.fromJson(response.getResponseObject().toString(), Customer.class);
                        messageLayout.setVisibility(View.VISIBLE);
                        // The greeting is built with a fixed English pattern, so "Ann" gives "Hi
                        // Ann,".
                        helloText.setText(MessageFormat.format("Hi {0},", customer.getFirstName()));
                        // For "existing" users nothing sets the ready flags, so both photos must
                        // be taken before the submit button allows an upload.
                        if (userStatus.equalsIgnoreCase("existing")) {
                            setupActionBar(getString(R.string.identification_details), 0, false, 0, false);
                            detail1Text.setText(getString(R.string.existing_msg_1));
                            detail2Text.setText(getString(R.string.existimg_msg_2));
                            // Title choice: both NIC and passport empty asks for either document,
                            // only NIC empty asks for the passport, only passport empty asks for
                            // the NIC, and both filled keeps the layout's own text.
                            if (customer.getNic().equals("") && customer.getPassport().equals("")) {
                                nicTitleText.setText(getString(R.string.nic_pp_photo));
                                nicPpDescriptionText.setText(getString(R.string.nic_pp_photo_details));
                            } else {
                                if (customer.getNic().equals("")) {
                                    nicTitleText.setText(getString(R.string.pp_photo));
                                    nicPpDescriptionText.setText(getString(R.string.pp_photo_details));
                                } else {
                                    if (customer.getPassport().equals("")) {
                                        nicTitleText.setText(getString(R.string.nic_photo));
                                        nicPpDescriptionText.setText(getString(R.string.nicphoto_details));
                                    }
                                }
                            }
                        } else if (userStatus.equalsIgnoreCase("reject") || userStatus.equalsIgnoreCase("reject_logout")) {
                            setupActionBar(getString(R.string.identification_details), 0, false, 0, false);
                            detail1Text.setText(getString(R.string.existing_msg_1));
                            detail2Text.setText(getString(R.string.existimg_msg_2));
                            nicStatusIcon.setVisibility(View.VISIBLE);
                            kycStatusIcon.setVisibility(View.VISIBLE);
                            nicStatusText.setVisibility(View.VISIBLE);
                            kycStatusText.setVisibility(View.VISIBLE);
                            if (customer.getNic().equals("") && customer.getPassport().equals(""))
                                nicTitleText.setText(getString(R.string.nic_pp_photo));
                            else {
                                if (customer.getNic().equals(""))
                                    nicTitleText.setText(getString(R.string.pp_photo));
                                else {
                                    if (customer.getPassport().equals(""))
                                        nicTitleText.setText(getString(R.string.nic_photo));
                                }
                            }
                            // Status "A" (ignoring case) locks the slot: no tap or retake, no
                            // required marker, and the slot counts as ready. "R" reopens the slot,
                            // shows the reviewer's remark and clears the ready flag, so a new
                            // photo is required. Any other value shows pending and counts as
                            // ready.
                            if (customer.getNicImageStatus().equalsIgnoreCase("A")) {
                                nicImageView.setClickable(false);
                                nicRetakeIcon.setVisibility(View.GONE);
                                nicStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.approve));
                                nicStatusText.setText(getString(R.string.approved));
                                nicRedStar.setVisibility(View.GONE);
                                nicPpDescriptionText.setVisibility(View.GONE);
                                nicImageReady = true;
                            } else {
                                nicImageView.setClickable(true);
                                nicRetakeIcon.setVisibility(View.VISIBLE);
                                if (customer.getNicImageStatus().equalsIgnoreCase("R")) {
                                    nicStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.reject));
                                    nicStatusText.setText(getString(R.string.rejected));
                                    nicRedStar.setVisibility(View.VISIBLE);
                                    nicPpDescriptionText.setVisibility(View.VISIBLE);
                                    nicRemarkText.setVisibility(View.VISIBLE);
                                    nicRemarkText.setText(customer.getNicImageRemark());
                                    nicImageReady = false;
                                } else {
                                    nicStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.pending));
                                    nicStatusText.setText(getString(R.string.pending));
                                    nicImageReady = true;
                                }
                            }
                            // The KYC slot follows the same rule: "A" locks it, "R" requires a
                            // retake and shows the remark, and any other value counts as pending
                            // and ready.
                            if (customer.getKycImageStatus().equalsIgnoreCase("A")) {
                                kycImageView.setClickable(false);
                                kycRetakeIcon.setVisibility(View.GONE);
                                kycStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.approve));
                                kycStatusText.setText(getString(R.string.approved));
                                kycRedStar.setVisibility(View.GONE);
                                kycDescriptionText.setVisibility(View.GONE);
                                kycImageReady = true;
                            } else {
                                kycImageView.setClickable(true);
                                kycRetakeIcon.setVisibility(View.VISIBLE);
                                if (customer.getKycImageStatus().equalsIgnoreCase("R")) {
                                    kycStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.reject));
                                    kycStatusText.setText(getString(R.string.rejected));
                                    kycDescriptionText.setVisibility(View.VISIBLE);
                                    kycRedStar.setVisibility(View.VISIBLE);
                                    kycRemarkText.setVisibility(View.VISIBLE);
                                    kycRemarkText.setText(customer.getKycImageRemark());
                                    kycImageReady = false;
                                } else {
                                    kycStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.pending));
                                    kycStatusText.setText(getString(R.string.pending));
                                    kycImageReady = true;
                                }
                            }
                            // Shows the stored image from the server in the view. A null path
                            // makes isEmpty throw, and that exception is caught and printed here,
                            // leaving the view as it was.
                            try {
                                if (!customer.getKycImagePath().isEmpty())
                                    Picasso.with(ActRegisterKyc.this).load(customer.getKycImagePath()).into(kycImageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (!customer.getNicImagePath().isEmpty())
                                    Picasso.with(ActRegisterKyc.this).load(customer.getNicImagePath()).into(nicImageView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Outside profile mode the "do it later" text becomes a logout link,
                            // because rejected users cannot leave this screen another way.
                            if (!profileMode && (userStatus.equalsIgnoreCase("reject") || userStatus.equalsIgnoreCase("reject_logout"))) {
                                doItLaterText.setVisibility(View.VISIBLE);
                                doItLaterText.setText(getString(R.string.logout));
                                doItLaterText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (userStatus.equalsIgnoreCase("reject") || userStatus.equalsIgnoreCase("reject_logout"))
                                            showLogoutDialog(true);
                                    }
                                });
                            }

                        } else {
                            // Any other status, including "new", gets the registration title and
                            // texts and the same document-title choice as "existing".
                            setupActionBar(getString(R.string.register), 0, false, 0, false);
                            detail1Text.setText(getString(R.string.thank_you_for_downloading_ipay));
                            detail2Text.setText(getString(R.string.just_one_step_away));
                            if (customer.getNic().equals("") && customer.getPassport().equals("")) {
                                nicTitleText.setText(getString(R.string.nic_pp_photo));
                                nicPpDescriptionText.setText(getString(R.string.nic_pp_photo_details));
                            } else {
                                if (customer.getNic().equals("")) {
                                    nicTitleText.setText(getString(R.string.pp_photo));
                                    nicPpDescriptionText.setText(getString(R.string.pp_photo_details));
                                } else {
                                    if (customer.getPassport().equals("")) {
                                        nicTitleText.setText(getString(R.string.nic_photo));
                                        nicPpDescriptionText.setText(getString(R.string.nicphoto_details));
                                    }
                                }
                            }
                        }
                    } else {
                        // A non-success response carries an error object. Its code "504" is shown
                        // as a connection problem with dialog code 504.
                        IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                    504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null)
                                showError(getString(R.string.error), error.getErrorMessage(),
                                        DialogType.ERROR, getString(R.string.close));
                            else
                                showError(getString(R.string.error), getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));

                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    /**
     * The parameter is the request code: 1040 fills the KYC fields and 1041 the NIC/passport
     * fields, and other values create the file but fill neither. The file prefix is the first name
     * plus the current epoch milliseconds, such as "Ann_1700000000000", and createTempFile adds
     * generated characters and ".jpg". customer must already be loaded.
     */
    public void  launchCamera(int app) throws IOException {
        Intent cameraIntent;
        cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Date time = new Date();
        String file = customer.getFirstName() + "_" + time.getTime();
        imageDir = new File(getStorageDirectory(true));
        imageDir.mkdirs();
        File image = File.createTempFile(file, ".jpg", imageDir);
        if (app == 1040) {
            kycImageUri = "";
            kycImageUri = "file:" + image.getAbsolutePath();
            // The file name alone becomes the upload document name; onActivityResult derives it
            // again after compression.
            kycImagePath = kycImageUri.substring(kycImageUri.lastIndexOf("/") + 1);
        } else if (app == 1041) {
            nicImageUri = "";
            nicImageUri = "file:" + image.getAbsolutePath();
            nicImagePath = nicImageUri.substring(nicImageUri.lastIndexOf("/") + 1);
        }
        // The camera app receives a content URI from the FileProvider with authority
        // "kh.ipay.mobile.provider". A file URI passed to another app throws
        // FileUriExposedException from Android 7 on. The "file:" form is kept only for this
        // activity's own reads.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "kh.ipay.mobile.provider", image));
        startActivityForResult(cameraIntent, app);
    }

    /**
     * Uploads the KYC photo alone and submits with a null NIC path, so submitKycUpdate sends the
     * customer's stored NIC/passport image path. An upload failure shows a server error and resets
     * waitingForLocation.
     */
    public void uploadKycImage() {
        refreshNoLoginToken(new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int statusCode) {
                String docName;
                Bitmap kycBitmap;
                docName = kycImagePath;
                kycBitmap = ((BitmapDrawable) kycImageView.getDrawable()).getBitmap();
                showProgress(true);
                new ImageUploadTask("customerkyc", kycImageUri, docName, kycBitmap, ActRegisterKyc.this, new UploadCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        String url;
                        showProgress(false);
                        url = result.toString();
                        submitKycUpdate(url, null, lastLocation);
                    }

                    @Override
                    public void onError(Exception e) {
                        waitingForLocation = true;
                        showProgress(false);
                        showError(getString(R.string.error), getString(R.string.error_server),
                                DialogType.ERROR, getString(R.string.close));
                    }
                }, app).execute();
            }
        });

    }

    /**
     * Uploads the NIC/passport photo alone. The KYC path passed on is null, so the stored KYC
     * image path is sent with the new NIC URL. For example, a KYC photo already approved keeps its
     * stored path and only the new NIC photo is sent.
     */
    public void uploadNicImage() {
        refreshNoLoginToken(new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int statusCode) {
                String docName = nicImagePath;
                Bitmap nicBitmap = ((BitmapDrawable) nicImageView.getDrawable()).getBitmap();
                showProgress(true);
                new ImageUploadTask("customernic", nicImageUri, docName, nicBitmap, ActRegisterKyc.this, new UploadCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        String nicurl;
                        showProgress(false);
                        nicurl = result.toString();

                        submitKycUpdate(null, nicurl, lastLocation);
                    }

                    @Override
                    public void onError(Exception e) {
                        waitingForLocation = true;
                        showProgress(false);
                        showError(getString(R.string.error), getString(R.string.error_server),
                                DialogType.ERROR, getString(R.string.close));
                    }
                }, app).execute();
            }
        });
    }

    public void submitKycUpdate(String kycImagePath, String nicImagePath, Location gpsData) {
        // Pending or unknown KYC status uses the KYC submit URL, rejected status the resubmit URL
        String kycUrl = (customer.getKycStatus() != null &&
                !"P".equalsIgnoreCase(customer.getKycStatus())) ? (("R".equalsIgnoreCase(customer.getKycStatus()) || "RS".equalsIgnoreCase(customer.getKycStatus())) ? app.prefs().getKycResubmitUrl() : "") : app.prefs().getKycSubmitUrl();
        // The request carries both image paths, each falling back to the customer's stored path
        // when its argument is null, and the location as decimal strings, with "0.0" for both when
        // no fix exists.
        String accessToken = DeviceInfo.getDeviceId(ActRegisterKyc.this);
        KycUpdateRequest request = new KycUpdateRequest();
        request.setKycImagePath(kycImagePath == null ? customer.getKycImagePath() : kycImagePath);
        if (nicImagePath == null)
            request.setNicImagePath(customer.getNicImagePath());
        else
            request.setNicImagePath(nicImagePath);
        if (gpsData != null) {
            request.setLatitude(String.valueOf(gpsData.getLatitude()));
            request.setLongitude(String.valueOf(gpsData.getLongitude()));
        } else {
            request.setLatitude("0.0");
            request.setLongitude("0.0");
        }
        app.getApiClient(this).submit(request, kycUrl, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int statusCode) {
                if (statusCode == 200) {
                    // The flag is stored for any HTTP 200 reply, before the response code is
                    // checked.
                    app.prefs().putFlag("try_me_not");
                    Gson mapper = new Gson();
                    IpayResponseObject response = mapper.fromJson(result, IpayResponseObject.class);
                    // Only "000" counts as success, compared exactly. "999" carries an error
                    // object, and any other code shows nothing. The success dialog uses code 1010,
                    // which onActivityResult turns into PIN setup or the home screen.
                    if (response.getResponseCode().equals("000")) {
                        RegisterSuccessResponse success = mapper.fromJson(response.getResponseObject().toString(), RegisterSuccessResponse.class);
                        // "existing" and "new" get fixed texts, and every other status, including
                        // the reject ones, gets the message returned by the server.
                        if (userStatus.equalsIgnoreCase("existing")) {
                            showErrorIfSessionActive(getString(R.string.success), getString(R.string.existing_user_kyc_sucess), DialogType.SUCCESS,
                                    1010, getString(R.string.err_continue));
                        } else if (userStatus.equalsIgnoreCase("new")) {
                            showErrorIfSessionActive(getString(R.string.success), getString(R.string.portaral_user_kyc_sucess), DialogType.SUCCESS,
                                    1010, getString(R.string.err_continue));
                        } else {
                            showErrorIfSessionActive(getString(R.string.success), success.getMessage(), DialogType.SUCCESS,
                                    1010, getString(R.string.err_continue));
                        }
                    } else if (response.getResponseCode().equals("999")) {
                        IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                    504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null)
                                showError(getString(R.string.error), error.getErrorMessage(),
                                        DialogType.ERROR, getString(R.string.close));
                            else
                                showError(getString(R.string.error), getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));

                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    public void submitKycAndNicUpdate(String kycImagePath, String nicImagePath, Location gpsData) {
        // The URL rule matches submitKycUpdate: null or "P" takes the submit URL, "R" or
        // "RS" the resubmit URL, and any other status an empty string. Comparisons ignore case.
        String kycUrl = (customer.getKycStatus() != null &&
                !"P".equalsIgnoreCase(customer.getKycStatus())) ? (("R".equalsIgnoreCase(customer.getKycStatus()) || "RS".equalsIgnoreCase(customer.getKycStatus())) ? app.prefs().getKycResubmitUrl() : "") : app.prefs().getKycSubmitUrl();
        // Same request and response handling as submitKycUpdate, except that the paths are sent as
        // given and the reject statuses share the "existing" success text.
        String accessToken = DeviceInfo.getDeviceId(ActRegisterKyc.this);
        KycUpdateRequest request = new KycUpdateRequest();
        request.setKycImagePath(kycImagePath);
        request.setNicImagePath(nicImagePath);
        if (gpsData != null) {
            request.setLatitude(String.valueOf(gpsData.getLatitude()));
            request.setLongitude(String.valueOf(gpsData.getLongitude()));
        } else {
            request.setLatitude("0.0");
            request.setLongitude("0.0");
        }
        app.getApiClient(this).submit(request, kycUrl, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int statusCode) {
                if (statusCode == 200) {
                    // Stored on any HTTP 200 reply, whatever the response code turns out to be.
                    app.prefs().putFlag("try_me_not");
                    Gson mapper = new Gson();
                    IpayResponseObject response = mapper.fromJson(result, IpayResponseObject.class);
                    if (response.getResponseCode().equals("000")) {
                        RegisterSuccessResponse success = mapper.fromJson(response.getResponseObject().toString(), RegisterSuccessResponse.class);
                        // The three statuses that came to fix or complete their documents get the
                        // existing-user text, and all others the new-registration text.
                        if (userStatus.equalsIgnoreCase("existing") || userStatus.equalsIgnoreCase("reject") || userStatus.equalsIgnoreCase("reject_logout")) {
                            showErrorIfSessionActive(getString(R.string.success), getString(R.string.existing_user_kyc_sucess), DialogType.SUCCESS,
                                    1010, getString(R.string.err_continue));
                        } else {
                            showErrorIfSessionActive(getString(R.string.success), getString(R.string.portaral_user_kyc_sucess), DialogType.SUCCESS,
                                    1010, getString(R.string.err_continue));
                        }
                    } else if (response.getResponseCode().equals("999")) {
                        IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                    504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null)
                                showError(getString(R.string.error), error.getErrorMessage(),
                                        DialogType.ERROR, getString(R.string.close));
                            else
                                showError(getString(R.string.error), getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));

                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * A result of 0 means PERMISSION_GRANTED. When any of the three is not granted, all three are
     * requested under code 1 and false is returned at once; the user's answer arrives later in
     * onRequestPermissionsResult.
     */
    public boolean hasCameraPermissions(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int permission2 = ContextCompat.checkSelfPermission(activity, Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
        int permission3 = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != 0 || permission2 != 0 || permission3 != 0) {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 1);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when fine and coarse location are both granted. Otherwise both are
     * requested under code 2 and false is returned before the user answers.
     */
    public boolean hasLocationPermissions(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permission2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permission != 0 || permission2 != 0) {
            ActivityCompat.requestPermissions(activity, locationPermissions, 2);
            return false;
        }
        return true;
    }

    /**
     * Handles the two camera slots, the success dialog (1010), the return from PIN setup (100) and
     * a bitmap returned as data (1034). The camera slots act only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1040) {
            if (resultCode == RESULT_OK) {
                // The file is found again from the "file:" URI that launchCamera stored, because
                // the camera returns no data when EXTRA_OUTPUT is set.
                Uri imageUri = Uri.parse(kycImageUri);
                File file = new File(imageUri.getPath());
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 halves each side, so a 4000x3000 photo decodes to 2000x1500,
                    // a quarter of the pixels.
                    options.inSampleSize = 2;
                    // The ready flag and retake icon are set before the file is read. If any step
                    // below throws, the method returns silently and they stay set.
                    kycImageReady = true;
                    kycRetakeIcon.setVisibility(View.VISIBLE);
                    kycImageView.setClickable(false);
                    FileInputStream fileInputStream = new FileInputStream(file);
                    Bitmap bm = BitmapFactory.decodeStream(fileInputStream, null, options);
                    fileInputStream.close();
                    kycImageView.setImageBitmap(rotateBitmap(bm, file));
                    // The compressed file replaces the original as the upload source, and the file
                    // name is derived again from the new URI so the document name matches it.
                    kycImageUri = compressImage(imageDir, kycImageUri);
                    kycImagePath = kycImageUri.substring(kycImageUri.lastIndexOf("/") + 1);
                    // A new photo has not been reviewed yet, so the old server status and remark
                    // are hidden.
                    kycStatusIcon.setVisibility(View.GONE);
                    kycStatusText.setVisibility(View.GONE);
                    kycRemarkText.setVisibility(View.GONE);
                } catch (Exception e) {
                    return;
                }
            }
        } else if (requestCode == 1041) {
            if (resultCode == RESULT_OK) {
                // Same sequence as the KYC slot, applied to the NIC/passport fields.
                Uri imageUri = Uri.parse(nicImageUri);
                File file = new File(imageUri.getPath());
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    nicImageReady = true;
                    nicRetakeIcon.setVisibility(View.VISIBLE);
                    nicImageView.setClickable(false);
                    FileInputStream fileInputStream = new FileInputStream(file);
                    Bitmap bm = BitmapFactory.decodeStream(fileInputStream, null, options);
                    fileInputStream.close();
                    nicImageView.setImageBitmap(rotateBitmap(bm, file));
                    nicImageUri = compressImage(imageDir, nicImageUri);
                    nicImagePath = nicImageUri.substring(nicImageUri.lastIndexOf("/") + 1);
                    nicStatusIcon.setVisibility(View.GONE);
                    nicStatusText.setVisibility(View.GONE);
                    nicRemarkText.setVisibility(View.GONE);
                } catch (Exception e) {
                    return;
                }
            }
        } else if (requestCode == 1010) {
            // Without a configured PIN the user has to set one up first
            if (!app.prefs().isPinSet() && !app.prefs().isQuickLoginSet()) {
                // PIN setup opens without a back option, and its return comes back as request code
                // 100.
                Intent pinIntent = new Intent(this, ActPin.class);
                pinIntent.putExtra("hide_back", true);
                pinIntent.putExtra("security_type", 100);
                startActivityForResult(pinIntent, 100);
                return;
            }
            // The utility list is fetched first; the merchant range fetch and opening home or
            // pending run only after its callback.
            fetchAndSaveUtilityList(new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    fetchMerchantRange();
                    openHomeOrPending();
                }
            });
        } else if (requestCode == 100) {
            // After PIN setup the same path continues, whatever result code the PIN screen
            // returned.
            fetchAndSaveUtilityList(new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    fetchMerchantRange();
                    openHomeOrPending();
                }
            });
        }  else if (requestCode == 1034) {
            if (resultCode == RESULT_OK) {
                // The bitmap is taken from the returned extras, shown in the KYC view, and stored
                // Base64-encoded as the signature image. The quality value 100 has no effect on
                // PNG, which is lossless.
                Bitmap photo = (Bitmap) data.getExtras().getParcelable("data");
                kycImageView.setImageBitmap(photo);
                kycImageReady = true;
                kycRetakeIcon.setVisibility(View.VISIBLE);
                kycImageView.setClickable(false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteArray   = baos.toByteArray();
                app.prefs().setSignatureImage(Base64.encodeToString(byteArray, Base64.DEFAULT));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In profile mode back works normally. Otherwise the three blocking statuses get the
        // logout confirmation, and for any other status the press does nothing.
        if (profileMode) {
            super.onBackPressed();
        } else {
            if (userStatus.equalsIgnoreCase("existing") ||
                    userStatus.equalsIgnoreCase("reject") ||
                    userStatus.equalsIgnoreCase("reject_logout")) {
                showLogoutDialog(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener so GPS and network updates stop when the activity is destroyed.
        if (locationManager != null && locationListener != null)
            locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register_kyc);
        // Profile mode is on only when the "profile" extra is "Y", ignoring case.
        if (getIntent().hasExtra("profile") && !isBlank(getIntent().getStringExtra("profile"))) {
            String prodMode = getIntent().getStringExtra("profile");
            if ("Y".equalsIgnoreCase(prodMode))
                profileMode = true;
        }
        userStatus = getIntent().getStringExtra("userstatus");
        // Obtained before any click can reach startLocationUpdates, which uses it.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Checked when the screen opens so the permission prompt appears before the first photo
        // tap.
        cameraPermitted = hasCameraPermissions(ActRegisterKyc.this);
        bindViews();
        // The profile request starts after bindViews because its callback writes to the views; the
        // click listeners are attached right after, before the response arrives.
        loadCustomerProfile(getIntent().getStringExtra("username"));
        setClickListeners();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // On API 33 and above only the first two results, camera and READ_MEDIA_IMAGES, are
        // checked, so [granted, granted, denied] still enables the camera. Below API 33 all three
        // results must be granted.
        if (requestCode == 1) {
            boolean permissionGranted = false;
            if (Build.VERSION.SDK_INT >= 33 ? (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) :
                    (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED
                            && grantResults[2] == PackageManager.PERMISSION_GRANTED))
                permissionGranted = true;
            cameraPermitted = permissionGranted;
        } else if (requestCode == locationRequestCode) {
            // Code 10 comes from requestLocationPermission; a grant of the first result, fine
            // location, starts updates right away.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
        } else if (requestCode == 2) {
            // Code 2 comes from hasLocationPermissions and needs both results granted. It only
            // updates the flag, so the user taps submit again to start location updates.
            boolean permissionGranted = false;
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                permissionGranted = true;
            locationPermitted = permissionGranted;
        }
    }
}
