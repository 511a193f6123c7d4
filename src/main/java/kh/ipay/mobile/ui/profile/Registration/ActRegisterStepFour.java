/*
 * Final registration step: the user picks a username and password, can crop a profile picture, and
 * the full customer record is submitted. Identity, contact, location and image-path data from
 * earlier steps arrive as intent extras; submitRegistration validates the inputs, optionally
 * uploads the profile image first, then hands a RegisterCustomerPojo to sendRegistration. The
 * server reply either shows a success dialog whose result (request code 1010) opens SMS
 * verification in onActivityResult, or shows an error after saving the typed credentials to
 * preferences so onCreate can refill them. Camera permission is checked at the end of onCreate and
 * gates opening the image cropper.
 */
package kh.ipay.mobile.ui.profile.Registration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import upload.ImageUploadTask;
import upload.UploadCallback;

import dialog.DialogType;
import network.RequestPriority;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kh.ipay.mobile.R;
import kh.ipay.mobile.cropper.CropImageView;
import kh.ipay.mobile.cropper.CropImage;
import kh.ipay.mobile.models.profile.RegisterCustomerPojo;
import kh.ipay.mobile.models.profile.RegisterSuccessResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.profile.ActRegisterSmsVerification;
import kh.ipay.mobile.util.entity.RoundedImageView;
import kh.ipay.mobile.util.security.MyDevice;

import api.ResponseListener;

public class ActRegisterStepFour extends ActCommon {
    EditText passwordField;
    EditText confirmPasswordField;
    EditText usernameField;
    RoundedImageView profileImage;
    TextView permissionError, strengthView;

    /**
     * Set only when a cropped or camera image has been placed in profileImage; it decides whether
     * submitting uploads a picture first.
     */
    boolean imageChanged = false;
    /**
     * Written by checkCameraPermission and onRequestPermissionsResult, read when the profile image
     * is tapped.
     */
    boolean cameraPermissionGranted;
    Button guestButton;

    String firstName;

    // Storage Permissions variables
    private static String[] permissions = new String[] {
            Manifest.permission.CAMERA,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };

    /**
     * Validates in a fixed order and stops at the first failure: username, then password; only
     * with no error does it build and send the registration. Extras from earlier steps are read
     * fresh on each attempt; location defaults to 0 when missing.
     */
    private void submitRegistration() {
        Intent intent = getIntent();
        final String fname = intent.getStringExtra("fname");
        final String lname = intent.getStringExtra("lname");
        final String email = intent.getStringExtra("email");
        final String mobile = intent.getStringExtra("mobile");
        final String nic = intent.getStringExtra("nic");
        final String passport = intent.getStringExtra("passport");
        final double latitude = intent.getDoubleExtra("lat", 0);
        final double longitude = intent.getDoubleExtra("long", 0);
        String kyc_pic = intent.getStringExtra("kyc_pic");
        String nic_pp_pic = intent.getStringExtra("nic_pp_pic");

        passwordField.setError(null);
        confirmPasswordField.setError(null);
        usernameField.setError(null);

        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        final String confirmPassword = confirmPasswordField.getText().toString();

        boolean cancel = false;
        TextView view = null;

        // Check for a valid username
        if (TextUtils.isEmpty(username)) {
            // An empty username ends validation here, so the password checks below are skipped and
            // only this error shows.
            cancel = true;
            view = usernameField;
            usernameField.requestFocus();

            view.setError(getString(R.string.username_required));
        } else {

            // The trailing-underscore check runs before the length check, so "abc_" reports the
            // underscore error, not the length one.
            if (!hasNoTrailingUnderscore(username)) {
                usernameField.requestFocus();
                view = usernameField;
                cancel = true;
                view.setError(getString(R.string.error_username_underscore));
            } else {
                if (!isUsernameLongEnough(username)) {
                    usernameField.requestFocus();
                    view = usernameField;
                    cancel = true;
                    view.setError(getString(R.string.error_invalid_username));

                }
            }
        }


        // Check for a valid password, only once the username is valid
        if (!cancel) {
            // Outcomes of checkPasswordStrength are checked in order "too_short", "invalid", then
            // the confirmation field; any other strength value is accepted as long as the
            // confirmation matches.
            if (!TextUtils.isEmpty(password)) {
                String strength = checkPasswordStrength(password);
                if (strength.equals("too_short")) {
                    passwordField.requestFocus();
                    view = passwordField;
                    cancel = true;

                    // Required Password
                    view.setError(getString(R.string.pw_too_short));

                } else if (strength.equals("invalid")) {
                    passwordField.requestFocus();
                    view = passwordField;
                    cancel = true;

                    // Required Password
                    view.setError(getString(R.string.pw_invalid));

                } else if (TextUtils.isEmpty(confirmPassword)) {
                    confirmPasswordField.requestFocus();
                    view = confirmPasswordField;
                    cancel = true;

                    view.setError(getString(R.string.confirm_password_empty));
                } else {
                    // A case-sensitive match: "Pass1" and "pass1" are rejected as different.
                    if (!password.equals(confirmPassword)) {
                        confirmPasswordField.requestFocus();
                        view = confirmPasswordField;
                        cancel = true;

                        view.setError(getString(R.string.confirm_password_error));
                    }
                }


            } else {
                passwordField.requestFocus();
                view = passwordField;
                cancel = true;


                // Required Password
                view.setError(getString(R.string.password_required));


            }
        }


        // Both branches build the same record; only the upload path adds a profile picture path,
        // taken from the upload result.
        if (cancel == false) {
            if (imageChanged) {
                // The no-login token is refreshed before uploading, and the upload runs inside its
                // completion callback so it starts only after the refresh returns; the result and
                // code from the refresh are not inspected.
                refreshNoLoginToken(new ResponseListener() {
                    @Override
                    public void onRequestComplete(final String result, final int responseCode) {

                        // The file name joins the first name with the current time in
                        // milliseconds, e.g. fname "A" at time 123 gives "A_123.jpg", so repeated
                        // uploads get different names.
                        String current_date_time = String.valueOf((new Date()).getTime());
                        String file_name = fname + "_" + current_date_time + ".jpg";
                        // The cast expects profileImage to hold a BitmapDrawable, as set by
                        // setImageURI or setImageBitmap in onActivityResult.
                        Bitmap bitmapImage = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
                        app.getPrefs().prepareUpload();
                        // "customerprofilepic" is the upload target passed to ImageUploadTask; the
                        // registration is sent only from onSuccess, so a failed upload never
                        // submits the account.
                        new ImageUploadTask("customerprofilepic", file_name, bitmapImage, ActRegisterStepFour.this, new UploadCallback() {
                            @Override
                            public void onSuccess(Object path) {
                                RegisterCustomerPojo regPojo = new RegisterCustomerPojo();

                                regPojo.setUsername(username);
                                regPojo.setPassword(password);
                                regPojo.setFirstName(fname);
                                regPojo.setLastName(lname);
                                regPojo.setEmail(email);
                                regPojo.setMobileNo(mobile);
                                regPojo.setNic(nic);
                                regPojo.setPassport(passport);
                                regPojo.setKycImagePath(kyc_pic);
                                regPojo.setNicImagePath(nic_pp_pic);
                                // The path object returned by the upload is stored as text for the
                                // server to link the picture.
                                regPojo.setProfilePicPath(path.toString());
                                regPojo.setLatitude(String.valueOf(latitude));
                                regPojo.setLongitude(String.valueOf(longitude));

                                if (getIntent().hasExtra("code")) {
                                    // Integer.parseInt throws NumberFormatException for a
                                    // non-numeric code, so the "code" extra must hold a plain
                                    // integer such as "42".
                                    regPojo.setReferrerId(Integer.parseInt(getIntent().getStringExtra("code")));
                                }

                                sendRegistration(regPojo);
                            }

                            @Override
                            public void onError(Exception e) {
                                // An upload failure shows the generic server error and leaves the
                                // form as is so the user can retry.
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));

                            }
                        }, app).execute();
                    }

                });
            } else {
                // With no new picture the record carries no profile picture path.
                RegisterCustomerPojo regPojo = new RegisterCustomerPojo();

                regPojo.setUsername(username);
                regPojo.setPassword(password);
                regPojo.setFirstName(fname);
                regPojo.setLastName(lname);
                regPojo.setEmail(email);
                regPojo.setMobileNo(mobile);
                regPojo.setNic(nic);
                regPojo.setPassport(passport);
                regPojo.setKycImagePath(kyc_pic);
                regPojo.setNicImagePath(nic_pp_pic);
                regPojo.setLatitude(String.valueOf(latitude));
                regPojo.setLongitude(String.valueOf(longitude));

                if (getIntent().hasExtra("code")) {
                    regPojo.setReferrerId(Integer.parseInt(getIntent().getStringExtra("code")));
                }

                sendRegistration(regPojo);
            }
        }
    }

    /**
     * Requires at least six characters: "abcde" (5) fails, "abcdef" (6) passes.
     */
    private boolean isUsernameLongEnough(String p_username) {
        return p_username.length() > 5;
    }

    /**
     * The pattern matches any text ending in "_", and the result is negated: "john_" returns
     * false, "jo_hn" returns true.
     */
    private boolean hasNoTrailingUnderscore(String p_username) {
        String myString = p_username;
        String pattern = ".*(_)$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(myString);
        return !m.matches();

    }

    /**
     * Opens the cropper with a rectangular frame, guidelines shown and a requested 400x400 output;
     * its result comes back to onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void openImageCropper() {
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                .setActivityTitle(this.getResources().getString(R.string.set_image))
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setAutoZoomEnabled(true).setCropMenuCropButtonTitle("Done")
                .setRequestedSize(400, 400).setCropMenuCropButtonIcon(R.drawable.crop_image_menu_crop).start(this);
    }

    /**
     * Adds the device ID, shows progress, and posts the record to the register URL from
     * preferences with the current session key; all outcomes are handled in the listener.
     */
    public void sendRegistration(final RegisterCustomerPojo regPojo) {
        String url = app.getPrefs().getRegisterCustomerUrl();

        regPojo.setDeviceId(MyDevice.getDeviceID(app));

        showProgress(true);
        app.getApiClient(this).registerCustomer(regPojo, url, app.getPrefs().getSessionKey(), new ResponseListener() {
            @Override
            public void onRequestComplete(final String result, int responseCode) {
                // Progress is hidden first on the UI thread, whatever the outcome.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
                // HTTP 200 only means the server answered; the body's own response code decides
                // success ("000") or a reported error ("999").
                if (responseCode == 200) {
                    // This status is written on every 200 reply, including error bodies.
                    app.getPrefs().setRegistrationStatus("try_me_not");
                    Gson mapper = new Gson();
                    IpayResponseObject output = mapper.fromJson(result,
                            IpayResponseObject.class);
                    // Registration OK
                    if (output.getResponseCode().equals("000")) {
                        // The success payload is parsed into RegisterSuccessResponse, but only the
                        // dialog below uses the outcome.
                        RegisterSuccessResponse response = mapper.fromJson(
                                output.getResponseObject().toString(),
                                RegisterSuccessResponse.class);

                        // Saved registration data is cleared only on success; the early return
                        // skips the generic error at the end.
                        app.getPrefs().clearRegistrationData();

                        // 1010 is the same value onActivityResult checks to continue to SMS
                        // verification once this dialog returns RESULT_OK.
                        showErrorIfSessionActive(getString(R.string.success),
                                getString(R.string.register_success), DialogType.SUCCESS, 1010,
                                getString(R.string.err_continue));
                        return;

                    } else if (output.getResponseCode().equals("999")) {
                        // Credentials are saved before showing the error so a reopened screen can
                        // refill them.
                        app.getPrefs().setRegPassword(passwordField.getText().toString());
                        app.getPrefs().setRegConfirmPassword(confirmPasswordField.getText().toString());
                        app.getPrefs().setRegUsername(usernameField.getText().toString());
                        IpayError error = mapper.fromJson(
                                output.getResponseObject().toString(),
                                IpayError.class);
                        // Server error code "504" is shown as a connection problem; otherwise a
                        // non-null server message is shown as is.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504,
                                    getString(R.string.close));
                            return;
                        }
                        // A "999" reply whose error has no message falls through to the generic
                        // server error at the end.
                        if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                    } else {
                        // Any body code other than "000" or "999" shows the generic error and
                        // returns at once, without saving the inputs.
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        return;
                    }

                } else {
                    // A non-200 reply saves the typed credentials, then falls through to the
                    // generic server error.
                    app.getPrefs().setRegPassword(passwordField.getText().toString());
                    app.getPrefs().setRegConfirmPassword(confirmPasswordField.getText().toString());
                    app.getPrefs().setRegUsername(usernameField.getText().toString());
                }
                // Service call failed, show server error
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Only CAMERA is checked, but the whole permissions array is requested with request code 1:
     * CAMERA, then READ_MEDIA_IMAGES on API 33+ or READ_EXTERNAL_STORAGE below that, then
     * WRITE_EXTERNAL_STORAGE. CAMERA sits at index 0, which onRequestPermissionsResult reads.
     */
    public void checkCameraPermission(Activity activity) {
        // Check for permissions
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionGranted = false;
            // The flag stays false until the user answers the request, so taps on the image before
            // then show the permission message.
            ActivityCompat.requestPermissions(activity, permissions, 1);
        } else {
            cameraPermissionGranted = true;
        }
    }

    /**
     * Like the back handler of the previous step: saves username and both password fields to
     * preferences before finishing, and reports every click as handled.
     */
    public boolean actionBarClick(View v) {
        if (v.getId() == R.id.ivActionBarLeft) {
            app.getPrefs().setRegPassword(passwordField.getText().toString());
            app.getPrefs().setRegConfirmPassword(confirmPasswordField.getText().toString());
            app.getPrefs().setRegUsername(usernameField.getText().toString());
            finish();

        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Three result sources: 1010 from the success dialog, 1234 for a photo returned as a
        // Bitmap in the "data" extra, and the cropper's own request code.
        if (requestCode == 1010) {
            if (resultCode == RESULT_OK) {
                Intent registeredIntent = new Intent(this, ActRegisterSmsVerification.class);
                registeredIntent.putExtra("username", usernameField.getText().toString());
                startActivity(registeredIntent);
                finish();
            }
        } else if (requestCode == 1234) {
            // Only a RESULT_OK photo replaces the image and marks it changed; a cancelled capture
            // leaves imageChanged as it was.
            if (resultCode == ActCommon.RESULT_OK) {
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                profileImage.setImageBitmap(photo);
                imageChanged = true;
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before the result code is checked, since both the success
            // and error branches use it.
            CropImageView.CropResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {
                profileImage.setImageURI(result.getUri());
                imageChanged = true;
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A cancelled crop (neither OK nor error code) changes nothing and shows no
                // message.
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register_step_four);
        firstName = getIntent().getStringExtra("fname");
        passwordField = (EditText) findViewById(R.id.etPassword);
        confirmPasswordField = (EditText) findViewById(R.id.etConfirmPassword);
        usernameField = (EditText) findViewById(R.id.etUsername);
        profileImage = (RoundedImageView) findViewById(R.id.ivProfile);
        guestButton = (Button) findViewById(R.id.btnGuest);
        permissionError = (TextView) findViewById(R.id.tvPermissionErr);
        permissionError.setVisibility(View.GONE);
        strengthView = (TextView) findViewById(R.id.tvStrength);

        // Reset on each creation, so a recreated screen submits without uploading unless a new
        // picture is chosen.
        imageChanged = false;

        setupActionBar(getResources().getString(R.string.create_account), R.drawable.back, true, 0, false);

        // Hide Soft Keyboard
        hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_regiter_one));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Refills fields saved by a failed attempt or by the back handler; null preferences leave
        // them empty.
        if (app.getPrefs().getRegPassword() != null) {
            passwordField.setText(app.getPrefs().getRegPassword());
        }
        if (app.getPrefs().getRegConfirmPassword() != null) {
            confirmPasswordField.setText(app.getPrefs().getRegConfirmPassword());
        }
        if (app.getPrefs().getRegUsername() != null) {
            usernameField.setText(app.getPrefs().getRegUsername());
        }

        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });


        // The cropper opens only when camera permission is known to be granted; otherwise the
        // permission message is shown instead.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraPermissionGranted) {
                    openImageCropper();
                    permissionError.setVisibility(View.GONE);
                } else {
                    permissionError.setVisibility(View.VISIBLE);
                }
            }
        });

        // Updates the strength label on every edit using the same checkPasswordStrength result the
        // submit check relies on.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For "invalid", "week", "good" and "strong" only the text and colour change;
                // visibility stays as the previous edit left it.
                String strength = checkPasswordStrength(passwordField.getText().toString());
                if (strength.equals("too_short")) {
                    // "too_short" covers the empty field too: empty hides the label, any other
                    // short text shows it in the invalid colour.
                    if (passwordField.getText().length() == 0) {
                        strengthView.setVisibility(View.INVISIBLE);
                    } else {
                        strengthView.setVisibility(View.VISIBLE);
                        strengthView.setText(getString(R.string.too_short));
                        strengthView.setTextColor(getResources().getColor(R.color.pw_invalid));
                    }
                } else if (strength.equals("invalid")) {
                    strengthView.setText(getString(R.string.invalid));
                    strengthView.setTextColor(getResources().getColor(R.color.pw_invalid));
                } else if (strength.equals("week")) {
                    strengthView.setText(getString(R.string.weak));
                    strengthView.setTextColor(getResources().getColor(R.color.pw_weak));
                } else if (strength.equals("good")) {
                    strengthView.setText(getString(R.string.good));
                    strengthView.setTextColor(getResources().getColor(R.color.pw_good));
                } else if (strength.equals("strong")) {
                    strengthView.setText(getString(R.string.strong));
                    strengthView.setTextColor(getResources().getColor(R.color.pw_strong));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Runs last so cameraPermissionGranted is set before any tap on the profile image can be
        // handled.
        checkCameraPermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1) {
            // Only the first result, CAMERA, decides the flag; an empty array, which Android
            // delivers when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionGranted = true;
            } else {
                cameraPermissionGranted = false;
            }
        }
    }

}
