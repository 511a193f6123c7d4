/*
 * Runs a profile settings screen. It loads the customer's record from the server, fills the form,
 * and locks each field that already has a value. The update button sets up a location, then
 * validateAndSubmit checks the form and builds a ProfileChangeRequest. Any changed profile, KYC or
 * NIC image uploads first; each upload callback calls attachImagesAndSubmit, which sends the
 * request through submitProfileUpdate once no started upload is still running. The upload status
 * ints and the changed or selected flags are the shared state that ties these async callbacks
 * together.
 */
package kh.ipay.mobile.ui.profile;

import android.Manifest;
import android.app.Activity;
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
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import json.JsonMapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import kh.ipay.mobile.R;
import kh.ipay.mobile.cropper.CropImage;
import kh.ipay.mobile.cropper.CropImageView;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.profile.ProfileChangeRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterKyc;

import image.ImageLoader;

import api.ResponseListener;

import androidx.core.content.PermissionChecker;
import androidx.core.app.ActivityCompat;

import device.DeviceInfo;
import dialog.DialogType;
import format.NameFormatter;
import network.RequestPriority;
import network.ResponseCode;
import upload.ImageUploadTask;
import upload.UploadCallback;

//Profile Settings Screen
public class ActProfile extends ActCommon {
    /**
     * Order matters: onRequestPermissionsResult reads grantResults by index, so camera must stay
     * at 0, the image-read permission at 1 and write storage at 2. The middle entry is chosen
     * once, when the class loads, from the running SDK level.
     */
    private static String[] CAMERA_STORAGE_PERMISSIONS = {Manifest.permission.CAMERA,
            // The following permission replaces READ_EXTERNAL_STORAGE in newer Android
            Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    ImageView profileImage, kycImage;
    EditText usernameInput, firstNameInput, lastNameInput, emailInput, mobileInput, nicInput, passportInput;
    SwitchCompat notifySmsSwitch, notifyEmailSwitch;
    ImageView nicImage;
    ImageView nicRetakeIcon;
    ImageView kycRetakeIcon;
    /**
     * Saved and restored under the key "picUri" when the activity is recreated.
     */
    Uri picUri;
    /**
     * Set by loadCustomerProfile and null until that response succeeds. validateAndSubmit and
     * openRegisterKyc dereference it, so they need a loaded profile.
     */
    Customer customer;
    /**
     * Paths of the KYC and NIC photo files. After a capture result each is replaced by the path of
     * the compressed copy in tempDir.
     */
    String kycImagePath, nicImagePath;
    /**
     * Bare file names taken after the last slash of the compressed paths, passed to the uploads as
     * image names.
     */
    String kycFileName, nicFileName;
    File tempDir;
    LocationManager locationManager;
    LocationListener locationListener;
    final int retryLimit = 3;
    /**
     * Request code 10 is matched by the case 10 branch of onRequestPermissionsResult.
     */
    private final int locationPermissionRequestCode = 10, imageRetryLimit = 2;
    public Location lastLocation = null;
    /**
     * profileCropped is set only by a successful crop and makes validateAndSubmit upload the
     * profile picture. customerDataChanged is raised by either notification switch or by a changed
     * NIC or passport.
     */
    boolean profileCropped = false, customerDataChanged = false;
    /**
     * Keys returned by the upload callbacks, which attachImagesAndSubmit copies onto the request;
     * profilePicUrl holds the picture URL the server already had.
     */
    String profilePicUrl = null, profilePicKey = null, kycImageKey = null, nicImageKey = null;
    // Upload states: -1 not started, 0 uploading, 1 uploaded
    int profilePicUploadStatus = -1, kycUploadStatus = -1, nicUploadStatus = -1;
    /**
     * nicPhotoSelected and kycPhotoSelected become true from a server image path or a new capture,
     * and validation requires both. needsLocationFix is cleared when the listener receives its
     * first reading.
     */
    boolean cameraPermissionGranted = false, nicPhotoSelected = false, kycPhotoSelected = false, uploadPending = false, needsLocationFix = true;
    /**
     * awaitingLocation is raised by clickUpdate and lowered before submission, so a reading that
     * arrives after submission does nothing.
     */
    private boolean kycImageChanged = false, nicImageChanged = false, awaitingLocation = false;

    /**
     * With GPS off it hides progress and opens the system location settings without submitting, so
     * the user must press update again. Otherwise it listens on the GPS and network providers
     * every 500 ms with no distance threshold. It submits at once when a last known GPS reading or
     * a stored customer location exists; otherwise the first listener reading submits while
     * awaitingLocation is set.
     */
    private void startLocationUpdates() {
        try {
            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled) {
                showProgress(false);
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            } else {
                // Drops the previous listener so repeated update presses don't stack
                // registrations.
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Only the first reading after clickUpdate submits; the flag is cleared
                        // and the listener removed before validateAndSubmit runs.
                        if (awaitingLocation) {
                            lastLocation = location;
                            needsLocationFix = false;
                            awaitingLocation = false;
                            locationManager.removeUpdates(this);
                            validateAndSubmit();
                        }
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        // Forgets the cached reading when either provider is turned off.
                        lastLocation = null;
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };

                // Both providers feed the same listener, so whichever reports first is used.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500L, 0.0F, locationListener);
                // Only the GPS provider's cache is read here, not the network provider's.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // A device fix is needed only when no location is stored; without one at hand the
                // first fix submits.
                boolean locationStored = customer != null && !"0.0".equals(customer.getLongitude())
                        && !"0.0".equals(customer.getLatitude());
                if (lastLocation != null || locationStored) {
                    // Unregistering here keeps a later listener reading from submitting a second
                    // time.
                    locationManager.removeUpdates(locationListener);
                    awaitingLocation = false;
                    validateAndSubmit();
                }
            }
        } catch (SecurityException e) {
            // Thrown when location permission is missing at call time; the trace is printed and
            // nothing is submitted.
            e.printStackTrace();
        }

    }

    private void ensureLocationPermission() {
        // Both fine and coarse must be granted to skip the prompt. If either is missing, both are
        // requested with code 10, and startLocationUpdates then runs from
        // onRequestPermissionsResult.
        int fineGrain = PermissionChecker.checkSelfPermission(ActProfile.this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseGrain = PermissionChecker.checkSelfPermission(ActProfile.this, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (fineGrain != PackageManager.PERMISSION_GRANTED || coarseGrain != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(ActProfile.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, locationPermissionRequestCode);
        } else {
            this.startLocationUpdates();
        }
    }

    private void openImageCropper() {
        // Launches the cropper for the profile picture with a fixed square ratio and a 400 by 400
        // output. The result comes back to onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setActivityTitle(getResources().getString(R.string.set_image))
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setFixAspectRatio(true)
                .setCropMenuCropButtonTitle("Done")
                .setRequestedSize(400, 400)
                .setCropMenuCropButtonIcon(R.drawable.crop_image_menu_crop)
                .start(ActProfile.this);
    }

    /**
     * Go to register KYC screen
     */
    private void openRegisterKyc() {

        // Passes the stored username and the fixed status "reject". It reads customer's KYC
        // status, so the profile must have loaded first.
        Intent intent = new Intent(ActProfile.this, ActRegisterKyc.class);
        intent.putExtra("username", app.getPreferences().getUsername());
        intent.putExtra("userstatus", "reject");
        // A KYC status of S or RS, in any letter case, also adds profile set to Y.
        if ("S".equalsIgnoreCase(customer.getKycStatus())
                || "RS".equalsIgnoreCase(customer.getKycStatus())) {
            intent.putExtra("profile", "Y");
        }
        startActivity(intent);
    }

    /**
     * Upload photo attached to KYC application
     *
     * @param request Request object to submit
     */
    private void uploadKycImage(final ProfileChangeRequest request) {
        showProgress(true);
        String timestamp = String.valueOf(new Date().getTime());
        final String imageName = kycFileName;

        // Uploads the bitmap kycImage currently shows, which onActivityResult decoded from the
        // capture; the drawable must be a BitmapDrawable for this cast.
        Bitmap bitmap = ((BitmapDrawable) kycImage.getDrawable()).getBitmap();
        // Status 0 before the task starts makes attachImagesAndSubmit wait for this upload if
        // another one finishes first.
        kycUploadStatus = 0;
        ImageUploadTask imageUploadTask = new ImageUploadTask(
                "customerkyc", kycImagePath, imageName, bitmap, ActProfile.this,
                new UploadCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.d("MINIO-KYC", "Success");
                        kycUploadStatus = 1;
                        // The result's string form becomes the key that attachImagesAndSubmit puts
                        // on the request.
                        kycImageKey = result.toString();
                        // Every finished upload re-checks all statuses, so only the last one to
                        // finish actually submits.
                        attachImagesAndSubmit(request);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d("MINIO-KYC", e.getMessage());
                        // On failure the status stays 0, so attachImagesAndSubmit will not submit
                        // in this attempt even if other uploads finish.
                        showProgress(false);
                        showError(getString(R.string.error), getString(R.string.error_server),
                                DialogType.ERROR, getString(R.string.close));
                    }
                }, app);
        imageUploadTask.execute();
    }

    /**
     * Upload photo attached to Personal Information
     *
     * @param request Request object to submit
     */
    private void uploadNicImage(final ProfileChangeRequest request) {
        showProgress(true);
        String timestamp = String.valueOf(new Date().getTime());
        final String imageName = nicFileName;
        // Same flow as the KYC upload, for the NIC photo, its path, file name and status.
        Bitmap bitmap = ((BitmapDrawable) nicImage.getDrawable()).getBitmap();
        nicUploadStatus = 0;
        ImageUploadTask imageUploadTask = new ImageUploadTask(
                "customernic", nicImagePath, imageName, bitmap, ActProfile.this,
                new UploadCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.d("MINIO-NIC", "Success");
                        // Progress is hidden before attachImagesAndSubmit; submitProfileUpdate
                        // shows it again if it submits.
                        showProgress(false);
                        nicUploadStatus = 1;
                        nicImageKey = result.toString();
                        attachImagesAndSubmit(request);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d("MINIO-NIC", e.getMessage());
                        showProgress(false);
                        showError(getString(R.string.error), getString(R.string.error_server),
                                DialogType.ERROR, getString(R.string.close));
                    }
                }, app);
        imageUploadTask.execute();
    }

    /**
     * Upload picture as customer profile picture
     *
     * @param request Request object to submit
     */
    private void uploadProfilePic(final ProfileChangeRequest request) {
        showProgress(true);
        String timestamp = String.valueOf(new Date().getTime());
        // Name built from the customer id and current milliseconds; for example, customer 1234 at
        // 1700000000000 gives 1234_1700000000000.jpg.
        final String imageName = app.getPreferences().getCustomerId() + "_" + timestamp + ".jpg";
        Bitmap bitmap = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();

        profilePicUploadStatus = 0;
        // Unlike the KYC and NIC uploads, no local path is passed, only the generated name and the
        // cropped bitmap.
        ImageUploadTask imageUploadTask = new ImageUploadTask(
                "customerprofilepic", imageName, bitmap, ActProfile.this,
                new UploadCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.d("MINIO", "Success");
                        profilePicUploadStatus = 1;
                        profilePicKey = result.toString();
                        attachImagesAndSubmit(request);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d("MINIO", e.getMessage());
                        showProgress(false);
                        showError(getString(R.string.error), getString(R.string.error_server),
                                DialogType.ERROR, getString(R.string.close));
                    }
                }, app);
        imageUploadTask.execute();
    }

    private void validateAndSubmit() {
        // Checks the form in a fixed order and stops at the first failure, so each press shows one
        // error. Email and mobile are optional but checked when filled. At least one of NIC or
        // passport is required, and both ID photos must be present, from the server or from a new
        // capture.
        String firstName = firstNameInput.getText().toString();
        String lastName = lastNameInput.getText().toString();
        String email = emailInput.getText().toString();
        String mobile = mobileInput.getText().toString();
        String nic = nicInput.getText().toString();
        String passport = passportInput.getText().toString();

        if (TextUtils.isEmpty(firstName)) {
            firstNameInput.requestFocus();
            firstNameInput.setError(getString(R.string.fname_required));
        } else if (TextUtils.isEmpty(lastName)) {
            lastNameInput.requestFocus();
            lastNameInput.setError(getString(R.string.lname_required));
        } else if (!email.isEmpty() && !isValidEmail(email)) {
            emailInput.setError(getString(R.string.error_invalid_email));
        } else if (!mobile.isEmpty() && !isValidPhone(mobile)) {
            mobileInput.setError(getString(R.string.error_invalid_mobile));
        } else if (TextUtils.isEmpty(nic) && TextUtils.isEmpty(passport)) {
            nicInput.requestFocus();
            nicInput.setError(getString(R.string.nic_passport_required));
        } else if (!nic.isEmpty() && !isValidNineDigitNumber(nic)) {
            nicInput.setError(getString(R.string.error_invalid_nic));
        } else if (!nicPhotoSelected) {
            nicImage.requestFocus();
            showError(getString(R.string.error), getString(R.string.nic_pp_photo_details),
                    DialogType.ERROR, getString(R.string.close));
        } else if (!kycPhotoSelected) {
            kycImage.requestFocus();
            showError(getString(R.string.error), getString(R.string.identification_photo_details),
                    DialogType.ERROR, getString(R.string.close));
        } else {


            ProfileChangeRequest request = new ProfileChangeRequest();
            request.setFirstName(firstName);
            request.setLastName(lastName);
            request.setEmail(email);
            request.setPhone(mobile);
            request.setNotifyViaEmail(notifyEmailSwitch.isChecked());
            request.setNotifyViaSms(notifySmsSwitch.isChecked());
            request.setPassport(passport);
            request.setNic(nic);

            // Device coordinates are used when either stored coordinate is the string 0.0.
            // startLocationUpdates submits without a device reading only when both stored values
            // differ from 0.0, so on that path lastLocation is set whenever this branch is taken.
            if (customer.getLongitude().equals("0.0") || customer.getLatitude().equals("0.0")) {
                request.setLatitude(String.valueOf(lastLocation.getLatitude()));
                request.setLongitude(String.valueOf(lastLocation.getLongitude()));
            } else {
                request.setLatitude(customer.getLatitude());
                request.setLongitude(customer.getLongitude());
            }

            try {
                // A passport that differs from the stored one marks the data changed. Any
                // exception, such as a null stored passport making equals throw, resets the flag
                // to false.
                if (!customer.getPassport().equals(passportInput.getText().toString()))
                    customerDataChanged = true;
            } catch (Exception e) {
                customerDataChanged = false;
            }

            // NIC is compared only when the passport check left the flag false.
            if (!customerDataChanged) {
                try {
                    if (!customer.getNic().equals(nicInput.getText().toString()))
                        customerDataChanged = true;
                } catch (Exception e) {
                    customerDataChanged = false;
                }
            }

            // With any image changed, each changed image starts its own upload, and several can
            // run at once; submission then waits in attachImagesAndSubmit. With no changed image,
            // the request goes out straight away.
            if(profileCropped||kycImageChanged||nicImageChanged){
                if (profileCropped) uploadProfilePic(request);
                if (kycImageChanged) uploadKycImage(request);
                if (nicImageChanged) uploadNicImage(request);
            }else {
                submitProfileUpdate(request);
            }
        }
    }

    /**
     * Attaches the uploaded images keys to the ProfileChangeRequest
     *
     * @param request Profile update request
     */
    public void attachImagesAndSubmit(ProfileChangeRequest request) {
        // Statuses are -1 not started, 0 uploading and 1 done. It returns without submitting
        // whenever a started upload is still at 0, and also when none started. For example, with
        // profile and KYC both changed, the profile upload finishes first while KYC is at 0, so it
        // returns. When KYC finishes, both are 1 and NIC is -1, so both keys are set and the
        // request is sent.
        if (profilePicUploadStatus == -1) {
            if (kycUploadStatus == -1) {
                if (nicUploadStatus != -1) {
                    if (nicUploadStatus == 1) {
                        request.setNicImagePath(nicImageKey);
                    } else return;
                } else return;
            } else if (kycUploadStatus == 1) {
                if (nicUploadStatus == -1) {
                    request.setKycImage(kycImageKey);
                } else if (nicUploadStatus == 1) {
                    request.setKycImage(kycImageKey);
                    request.setNicImagePath(nicImageKey);
                } else return;
            } else return;
        } else if (profilePicUploadStatus == 1) {
            if (kycUploadStatus == -1) {
                if (nicUploadStatus == -1) {
                    request.setProfilePic(profilePicKey);
                } else if (nicUploadStatus == 1) {
                    request.setProfilePic(profilePicKey);
                    request.setNicImagePath(nicImageKey);
                } else return;
            } else if (kycUploadStatus == 1) {
                if (nicUploadStatus == -1) {
                    request.setProfilePic(profilePicKey);
                    request.setKycImage(kycImageKey);
                } else if (nicUploadStatus == 1) {
                    request.setProfilePic(profilePicKey);
                    request.setKycImage(kycImageKey);
                    request.setNicImagePath(nicImageKey);
                } else return;
            } else return;
        } else return;

        // Reached only when no upload is still at 0 and at least one upload has finished.
        submitProfileUpdate(request);
    }

    /**
     * Fetches the profile at the profile URL plus username, sending the device id as the token. A
     * success response fills the form and sets the image and approval state; any other outcome
     * shows an error dialog.
     */
    public void loadCustomerProfile(String username) {
        String url = app.getPreferences().getProfileUrl() + username;
        String accessToken = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiClient(this)
                .fetch(null, url, accessToken, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        showProgress(false);
                        if (responseCode == 200) {
                            JsonMapper mapper = new JsonMapper();
                            IpayResponseObject responseObject = mapper.fromJson(response,
                                    IpayResponseObject.class);
                            // Success here is tested with ResponseCode.success.matches, while
                            // submitProfileUpdate compares against the literal 000.
                            if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                                customer = mapper.fromJson(responseObject.getResponseObject().toString(),
                                        Customer.class);
                                // Each non-empty server value is shown and its field disabled, so
                                // only blank fields stay editable.
                                if (customer.getPhone() != null && customer.getPhone().length() > 0) {
                                    mobileInput.setText(customer.getPhone());
                                    mobileInput.setEnabled(false);
                                }
                                if (customer.getEmail() != null && customer.getEmail().length() > 0) {
                                    emailInput.setText(customer.getEmail());
                                    emailInput.setEnabled(false);
                                } else {
                                    emailInput.setHint(getString(R.string.enter_email));
                                }

                                if (customer.getPassport() != null && customer.getPassport().length() > 0) {
                                    passportInput.setText(customer.getPassport());
                                    passportInput.setEnabled(false);
                                } else {
                                    passportInput.setHint(getString(R.string.enter_your_passport_no));
                                }

                                if (customer.getNic() != null && customer.getNic().length() > 0) {
                                    nicInput.setText(customer.getNic());
                                    nicInput.setEnabled(false);
                                } else {
                                    nicInput.setHint(getString(R.string.enter_your_nid));
                                }

                                if (customer.getFirstName() != null && customer.getFirstName().length() > 0) {
                                    // The formatted first name also replaces the display name that
                                    // onCreate put in usernameInput.
                                    firstNameInput.setText(NameFormatter.format(customer.getFirstName()));
                                    usernameInput.setText(NameFormatter.format(customer.getFirstName()));
                                    firstNameInput.setEnabled(false);
                                }

                                if (customer.getLastName() != null && customer.getLastName().length() > 0) {
                                    lastNameInput.setText(NameFormatter.format(customer.getLastName()));
                                    lastNameInput.setEnabled(false);
                                }

                                // Switches are only unchecked here, never checked, so a true
                                // server value leaves the switch as it was.
                                if (!customer.isNotifyViaSms())
                                    notifySmsSwitch.setChecked(false);
                                if (!customer.isNotifyViaEmail())
                                    notifyEmailSwitch.setChecked(false);

                                // Listeners are attached after the initial values are set, so
                                // those programmatic changes don't mark the data changed; any
                                // later toggle does.
                                notifySmsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                        customerDataChanged = true;

                                    }
                                });

                                notifyEmailSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                        customerDataChanged = true;

                                    }
                                });

                                // A non-blank picture URL is loaded into the view and also stored
                                // in preferences.
                                if (customer.getProfilePic() != null && customer.getProfilePic().trim().length() > 0) {
                                    profilePicUrl = customer.getProfilePic();
                                    ImageLoader.with(ActProfile.this).load(profilePicUrl).into(profileImage);
                                    app.getPreferences().setProfilePic(customer.getProfilePic());

                                }

                                // A server image counts as selected, so validation passes without
                                // a new capture.
                                if (!isBlank(customer.getNicImagePath())) {
                                    nicPhotoSelected = true;
                                    ImageLoader.with(ActProfile.this).load(customer.getNicImagePath()).into(nicImage);
                                }

                                if (!isBlank(customer.getKycImagePath())) {
                                    kycPhotoSelected = true;
                                    ImageLoader.with(ActProfile.this).load(customer.getKycImagePath()).into(kycImage);
                                }

                                // Status A locks the image and hides its retake icon; any other
                                // status leaves both usable. The status getters are dereferenced
                                // directly, so they must not return null.
                                if (customer.getNicImageStatus().equalsIgnoreCase("A")) {
                                    //NIC is Approved
                                    nicImage.setClickable(false);
                                    nicRetakeIcon.setVisibility(View.GONE);
                                } else {
                                    nicImage.setClickable(true);
                                    nicRetakeIcon.setVisibility(View.VISIBLE);
                                }

                                if (customer.getKycImageStatus().equalsIgnoreCase("A")) {
                                    //KYC is Approved
                                    kycImage.setClickable(false);
                                    kycRetakeIcon.setVisibility(View.GONE);
                                } else {
                                    kycImage.setClickable(true);
                                    kycRetakeIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                // Error code 504 opens a connection dialog tagged 504. Otherwise
                                // the server's message is shown, or a generic server error when
                                // there is none.
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                            DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error), error.getErrorMessage(),
                                            DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server),
                                            DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            // Any HTTP status other than 200 gets the generic server error.
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                });
    }

    /**
     * Accepts any string of 8 to 12 characters inclusive, digits or not; for example, 12
     * characters pass and 13 fail.
     */
    public boolean isValidPhone(String phone) {
        if (8 <= phone.length() && phone.length() <= 12) {
            return true;
        }
        return false;
    }

    /**
     * Sends the request to the update URL plus the customer id at normal priority. On response
     * code 000 it shows a success dialog, stores a new profile picture key and closes the screen.
     * Errors follow the same 504, message, generic order as loadCustomerProfile.
     */
    public void submitProfileUpdate(final ProfileChangeRequest request) {
        showProgress(true);
        String url = app.getPreferences().getProfileUpdateUrl() + app.getPreferences().getCustomerId();
        String deviceId = DeviceInfo.getDeviceId(this);
        app.getApiClient(this)
                .send(request, url, deviceId, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        showProgress(false);
                        if (responseCode == 200) {
                            JsonMapper mapper = new JsonMapper();
                            IpayResponseObject responseObject = mapper.fromJson(response,
                                    IpayResponseObject.class);
                            if (responseObject.getResponseCode().equals("000")) {
                                showError(getString(R.string.success), getString(R.string.profile_update_success),
                                        DialogType.SUCCESS, getString(R.string.err_continue));
                                //if User selected a new profile photo, update the stored reference
                                if (request.getProfilePic() != null && request.getProfilePic().trim().length() > 0) {
                                    // request.getProfilePic is set only by attachImagesAndSubmit,
                                    // so this runs only after a profile picture upload.
                                    app.getPreferences().setProfilePic(request.getProfilePic());
                                }
                                finish();
                            } else {
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops),
                                            getString(R.string.error_internet_connection),
                                            DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error), error.getErrorMessage(),
                                            DialogType.ERROR, getString(R.string.close));
                                } else {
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
     * Checks camera, the SDK-dependent image-read permission and write storage. If any is missing,
     * all three in CAMERA_STORAGE_PERMISSIONS are requested with code 1, and
     * onRequestPermissionsResult sets the flag later.
     */
    public void checkCameraPermissions(Activity context) {
        // Check Permissions Now
        int cameraPermissionCheck = PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA);
        int readExtenralStoragePermissionCheck = PermissionChecker.checkSelfPermission(context, Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExtenralStoragePermissionCheck = PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if ((cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) || (readExtenralStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) || (writeExtenralStoragePermissionCheck != PackageManager.PERMISSION_GRANTED)) {
            // Request permissions
            ActivityCompat.requestPermissions(context, CAMERA_STORAGE_PERMISSIONS, 1);

        } else {
            // The only place this method touches the flag, and only when all three are already
            // granted.
            cameraPermissionGranted = true;
        }

    }

    /**
     * Closes the screen for the left action bar icon; every view id returns true.
     */
    public boolean actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                finish();
                break;
        }
        return true;
    }

    public void clickUpdate(View v) {
        // Both flags are set before the permission check, so the next location reading submits
        // whether permission is already granted or granted after the prompt.
        needsLocationFix = true;
        awaitingLocation = true;
        ensureLocationPermission();

    }

    /**
     * Routes results by request code. Crop results update the profile picture, 1040 and 1041 load
     * a newly captured KYC or NIC photo from its stored path, and 504 closes the screen; 504 is
     * also the code handed to showErrorIfSessionActive.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // Read before the result code is checked, since the error branch also uses it.
                CropImageView.CropResult crop_result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    // Marks the profile picture for upload on the next submit.
                    profileCropped = true;
                    profileImage.setImageURI(crop_result.getUri());
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(this, "Cropping failed: " + crop_result.getError(), Toast.LENGTH_LONG).show();
                }
                break;
            case 1040:
                if (resultCode == RESULT_OK) {
                    // kycImagePath is parsed as a URI and its path opened as a file.
                    Uri file = Uri.parse(kycImagePath);
                    File f = new File(file.getPath());

                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at half width and half height; for example, a 4000 by 3000 photo
                        // becomes 2000 by 1500, a quarter of the pixels.
                        options.inSampleSize = 2;
                        // The flags are set before decoding, so they stay true even if the decode
                        // or compression below throws.
                        kycImageChanged = true;
                        kycPhotoSelected = true;
                        FileInputStream fis = new FileInputStream(f);

                        kycImage.setImageDrawable(null);
                        // rotateBitmap receives the decoded bitmap and its source file. The bitmap
                        // it returns is what uploadKycImage later sends.
                        kycImage.setImageBitmap(rotateBitmap(BitmapFactory.decodeStream(fis, null, options), f));
                        fis.close();

                        // The path now points at the compressed copy in tempDir, and the file name
                        // is the part after the last slash; for example, /x/y/k.jpg gives k.jpg.
                        kycImagePath = compressImage(tempDir, kycImagePath);
                        kycFileName = kycImagePath.substring(kycImagePath.lastIndexOf("/") + 1);

                    } catch (Exception e) {

                    }
                }
                break;
            case 1041:
                if (resultCode == RESULT_OK) {
                    Uri file = Uri.parse(nicImagePath);
                    File f = new File(file.getPath());
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        // Same steps as the KYC case, applied to the NIC photo and its fields.
                        nicImageChanged = true;
                        nicPhotoSelected = true;
                        FileInputStream fis = new FileInputStream(f);
                        nicImage.setImageDrawable(null);
                        nicImage.setImageBitmap(rotateBitmap(BitmapFactory.decodeStream(fis, null, options), f));
                        fis.close();

                        nicImagePath = compressImage(tempDir, nicImagePath);
                        nicFileName = nicImagePath.substring(nicImagePath.lastIndexOf("/") + 1);

                    } catch (Exception e) {

                    }
                }
                break;
            case 504:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the views and sends every NIC or KYC image and retake click to the KYC
        // registration screen. It shows the stored display name until the profile loads, starts
        // loadCustomerProfile, and requests camera and storage permissions up front.
        super.onCreate(savedInstanceState);
        setupActionBar(getResources().getString(R.string.profile_setting), R.drawable.back, true, 0, false);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.act_profile_settings);


        profileImage = findViewById(R.id.ivProfile);
        usernameInput = findViewById(R.id.etUsername);
        firstNameInput = findViewById(R.id.etFirstName);
        lastNameInput = findViewById(R.id.etLastName);
        emailInput = findViewById(R.id.etEmail);
        mobileInput = findViewById(R.id.etMobile);
        nicInput = findViewById(R.id.etNic);
        passportInput = findViewById(R.id.etPassport);
        notifySmsSwitch = findViewById(R.id.tbNotifyViaSms);
        notifyEmailSwitch = findViewById(R.id.tbNotifyViaEmail);
        nicImage = (ImageView) findViewById(R.id.nic_pp);
        kycImage = (ImageView) findViewById(R.id.kyc);
        nicRetakeIcon = (ImageView) findViewById(R.id.ivNicRetake);
        kycRetakeIcon = (ImageView) findViewById(R.id.ivKycRetake);
        locationManager = (LocationManager) this
                .getSystemService(LOCATION_SERVICE);

        // loadCustomerProfile later makes approved images non-clickable and hides their retake
        // icons.
        nicImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegisterKyc();
            }
        });

        kycImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegisterKyc();
            }
        });

        nicRetakeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegisterKyc();
            }
        });

        kycRetakeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegisterKyc();
            }
        });

        // Placeholder until loadCustomerProfile replaces it with the server first name.
        usernameInput.setText(NameFormatter.format(app.getPreferences().getDisplayName()));
        loadCustomerProfile(app.getPreferences().getUsername());

        profileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cropper only once permissions are granted; otherwise it asks again and
                // the user must tap once more.
                if (cameraPermissionGranted)
                    openImageCropper();
                else {
                    checkCameraPermissions(ActProfile.this);
                }
            }
        });
        // Requests at start; a grant then lets the first tap open the cropper.
        checkCameraPermissions(ActProfile.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the camera and storage request and code 10 is the location request.
        switch (requestCode) {
            case 1: {
                // An interrupted request returns no results.
                if (grantResults.length == 0) break;
                boolean hasPermissions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Android 13+ only the camera and media image results are checked
                    hasPermissions = (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            && (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                } else {
                    // Below Android 13 all three results must be granted.
                    hasPermissions = (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            && (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                            && (grantResults[2] == PackageManager.PERMISSION_GRANTED);
                }
                // Overwritten on every answer, so a later denial clears an earlier grant.
                cameraPermissionGranted = hasPermissions;
                break;
            }
            case 10:
                // Only the first result, fine location, is checked before updates start; a denial
                // leaves the submit flow stopped until update is pressed again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startLocationUpdates();
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the URI saved by onSaveInstanceState.
        picUri = (Uri) savedInstanceState
                .getParcelable("picUri");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("picUri", picUri);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates so the listener can't submit after the screen is gone.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }
}
