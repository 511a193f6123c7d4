/*
 * Runs the startup sequence. After a short progress animation it refreshes a no-login token,
 * fetches a Play Integrity reference from the server, obtains an integrity token, has the server
 * verify it, and then checks the app version. From there it routes to the user guide, the PIN or
 * fingerprint lock, or the home screen. Each step starts the next from its response callback, so
 * the order is fixed. A failure stops the chain at that step, usually with an error dialog, though
 * some Play Integrity error codes skip straight to the version check. A "504" error in the
 * reference, verification or version response offers a retry that recreates the activity and
 * starts over.
 */
package kh.ipay.mobile.ui.common;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.play.core.integrity.IntegrityTokenResponse;

import network.RequestPriority;
import network.ResponseCode;
import dialog.DialogType;
import shared.IntegrityCallback;
import shared.SessionState;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.ApplicationVersionResponse;
import kh.ipay.mobile.models.play_integrity.PlayIntegrityRef;
import kh.ipay.mobile.models.play_integrity.PlayIntegrityRequest;
import kh.ipay.mobile.models.play_integrity.PlayIntegrityResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.userguid.ActUserGuide;
import kh.ipay.mobile.ui.settings.ActFingerPrint;
import kh.ipay.mobile.ui.settings.ActPin;

import api.ResponseListener;
import app.util.DateFormats;

public class ActSplashScreen extends ActCommon {
    private TextView versionView, copyrightView;
    /**
     * Advanced from a background thread in onCreate. It shows timed startup progress only and is
     * not tied to the network steps.
     */
    ProgressBar progressBar;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Second step of startup: asks the server for a Play Integrity reference and, on success,
     * requests an integrity token with it. The outcome goes either to submitIntegrityToken or to
     * the error dialogs below. The reference's request id is later sent back together with the
     * token.
     */
    private void fetchIntegrityNonce() {
        String integrityNonceUrl = AppContext.getSession().getIntegrityNonceUrl();
        String token = AppContext.getSession().getAuthToken();
        showProgress(true);
        AppContext.getApiClient(this).requestWithPriority(null, integrityNonceUrl, token, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseString, int httpStatusCode) {
                showProgress(false);
                // A status other than 200 only hides the progress indicator: no dialog appears and
                // startup goes no further.
                if (httpStatusCode == 200) {
                    Gson jsonMapper = new Gson();
                    IpayResponseObject responseData =
                            jsonMapper.fromJson(responseString, IpayResponseObject.class);
                    // The HTTP status only shows that the call arrived. The server's own response
                    // code inside the envelope decides whether the payload is read as a reference
                    // or as an error object.
                    boolean success =
                            ResponseCode.success.matches(responseData.getResponseCode());
                    JsonObject responseObject = responseData.getResponseObject();
                     if (success) {
                        PlayIntegrityRef playIntegrityRef = jsonMapper
                                .fromJson(responseObject, PlayIntegrityRef.class);
                        // verifyPlayIntegrity is given the reference and reports back through the
                        // two callbacks below.
                        verifyPlayIntegrity(new IntegrityCallback() {
                            @Override
                            public void onError(String e) {
                                // Codes are found by substring in the error text. For example, a
                                // text holding "-14" contains neither "-4" nor "-9", so it reaches
                                // the "-9"/"-14" test and shows "Update Play Store".
                                Log.e("ERROR", e);
                               // Order matters: the "-1" test matches only the bare code and
                               // stays last, after the longer codes.
                               // Codes -8, -12 and -100 do not block startup; they skip server
                               // verification and go straight to the version check.
                               if (e.contains("-8") || e.contains("-12") ||
                                        e.contains("-100")) {
                                   checkAppVersion();
                                } else if (e.contains("-2")) {
                                    showError(getString(R.string.error), "No Play Store app is found on device or not official version is installed." + "Install an official and recent version of Play Store. ", DialogType.ERROR, getString(R.string.close));

                                } else if (e.contains("-3")) {
                                    showError(getString(R.string.error), "No available network is found.", DialogType.ERROR, getString(R.string.close));

                                } else if (e.contains("-4")) {
                                    showError(getString(R.string.error), "No Play Store account is found on device." + "Authenticate in Play Store", DialogType.ERROR, getString(R.string.close));

                                } else if (e.contains("-5")) {
                                    showError(getString(R.string.error), "Device not trusted.", DialogType.ERROR, getString(R.string.close));

                                }
                                else if (e.contains("-6")) {
                                    showError(getString(R.string.error),"Install or Update Play Services.",DialogType.ERROR, getString(R.string.close));

                                }
                                else if (e.contains("-7")) {
                                    showError(getString(R.string.error),"Device not trusted.",DialogType.ERROR, getString(R.string.close));

                                }
                                else if (e.contains("-9") || e.contains("-14")) {
                                    showError(getString(R.string.error),"Update Play Store",DialogType.ERROR, getString(R.string.close));

                                }
                                else if (e.contains("-15")) {
                                   showError(getString(R.string.error),"Update Play Services.",DialogType.ERROR, getString(R.string.close));

                                }
                                else if (e.matches("(?s).*-1(?!\\d).*")) {
                                   showError(getString(R.string.error),"Update Play Store",DialogType.ERROR, getString(R.string.close));

                                }
                                else {
                                   // An error matching none of these codes gets a general error
                                   // dialog and startup goes no further.
                                   showError(getString(R.string.error),getString(R.string.error_server),DialogType.ERROR, getString(R.string.close));
                                }
                            }

                            @Override
                            public void onSuccess(IntegrityTokenResponse response) {
                                // The reference is passed along so that its request id is sent
                                // together with the token.
                                submitIntegrityToken(response, playIntegrityRef);
                            }
                        }, playIntegrityRef);
                    }else {
                        // A failed response carries an error object. Code "504" offers a retry
                        // under retryRequestCode, a server message is shown as is, and otherwise a
                        // general server error appears. The same three-way handling follows the
                        // verification and version calls.
                        IpayError ipayError =
                                jsonMapper.fromJson(responseObject.toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops),getString(R.string.error_internet_connection),DialogType.CONNECTION,
                                    retryRequestCode,getString(R.string.retry));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error),ipayError.getErrorMessage(),DialogType.ERROR,getString(R.string.close));
                        } else {
                            showError(getString(R.string.error),getString(R.string.error_server),DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * This is called from the splash thread, so the work is posted to the UI thread. The no-login
     * token is refreshed first, and the reference fetch runs once that call completes, whatever
     * its response or status.
     */
    private void startIntegrityFlow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshNoLoginToken(new ResponseListener() {
                    @Override
                    public void onRequestComplete(String responseString, int httpStatusCode) {
                        fetchIntegrityNonce();
                    }
                });
            }
        });
    }

    /**
     * Final routing once the version check allows it. The user guide comes first if it has not
     * been shown yet. Otherwise a user with a stored id and PIN or fingerprint enabled must
     * unlock, and everyone else goes to the home or main screen depending on the login type.
     */
    private void navigateToNextScreen() {
        if (AppContext.getSession().isUserGuideShown()) {
            if (AppContext.getSession().getUserId() != null &&
                    (AppContext.getSession().isPinEnabled() || AppContext.getSession().isFingerprintEnabled())) {
                // The session stays inactive until the lock screen returns RESULT_OK to
                // onActivityResult under request code 905.
                AppContext.getSession().setSessionState(SessionState.Inactive.name());
                Intent pinIntent;
                // When both PIN and fingerprint are enabled, the PIN screen is used.
                if (AppContext.getSession().isPinEnabled()) {
                    pinIntent = new Intent(ActSplashScreen.this, ActPin.class);
                }else if (AppContext.getSession().isFingerprintEnabled()) {
                    pinIntent = new Intent(ActSplashScreen.this, ActFingerPrint.class);
                }else{
                    return;
                }
                // The lock screen is told to hide its back control and is started with request
                // code 905, which onActivityResult matches in order to continue.
                pinIntent.putExtra("hide_back", true);
                pinIntent.putExtra("security_type", 905);
                startActivityForResult(pinIntent, 905);
            } else {
                if (AppContext.getSession().getLoginType().equals("try_me")) {
                    openHomeOrPending();
                } else {
                    openMainScreen();
                }
            }
        } else {
            Intent intent = new Intent(this, ActUserGuide.class);
            // These flags clear the existing task, so the guide becomes the only screen and back
            // does not return to the splash.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    /**
     * Request code 100 is shared by the retry dialogs of all three server calls. onActivityResult
     * recreates the activity when one of them returns RESULT_OK.
     */
    protected int retryRequestCode = 100;

    /**
     * Builds a modal update prompt on the confirm-dialog layout. When the update is forced, the
     * "later" button is hidden, so the only ways out are the Play Store or the back key, which
     * closes the splash.
     */
    private void showUpdateDialog(String releaseNote, boolean isForcelyUpdate) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.logout_confirm_dialog);
        // Neither outside touches nor back can dismiss the dialog itself; back is handled by the
        // key listener below.
        dialog.setCancelable(false);
        TextView txt_title = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView txt_message = (TextView) dialog.findViewById(R.id.tvmessage);
        Button yes = (Button) dialog.findViewById(R.id.btnOk);
        Button no = (Button) dialog.findViewById(R.id.btnCancel);
        if (isForcelyUpdate) {
            no.setVisibility(View.GONE);
        }
        yes.setText(getString(R.string.update));
        no.setText(getString(R.string.later));
        txt_title.setText(getString(R.string.update_app_title));
        txt_message.setText(releaseNote);
        // The dialog is left open, so if the user returns from the store without updating, the
        // prompt is still shown.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlayStore();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the optional prompt can reach this path, and it resumes the normal routing.
                dialog.dismiss();
                navigateToNextScreen();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    // The key listener sees both the press and the release; the activity is
                    // finished once, on release.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        finish();
                    }
                }
                // Returning false leaves the event to default handling, which cannot cancel this
                // non-cancelable dialog.
                return false;
            }

        });
        dialog.show();
    }

    /**
     * Opens the store listing for this package through the market scheme, and falls back to the
     * web listing when no app handles that scheme.
     */
    private void openPlayStore() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Last server step: fetches the current release data and then either routes onward or shows
     * the update prompt, forced or optional.
     */
    public void checkAppVersion() {
        String versionCheckUrl = AppContext.getSession().getVersionCheckUrl();
        String token = AppContext.getSession().getAuthToken();
        showProgress(true);
        AppContext.getApiClient(ActSplashScreen.this).request(null, versionCheckUrl, token, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseString, int httpStatusCode) {
                showProgress(false);
                if (httpStatusCode == 200) {
                    Gson jsonMapper = new Gson();
                    IpayResponseObject responseData = jsonMapper.fromJson(responseString, IpayResponseObject.class);
                    boolean success = ResponseCode.success.matches(responseData.getResponseCode());
                    String responseObject = responseData.getResponseObject().toString();
                    if (success) {
                        ApplicationVersionResponse applicationVersionResponse = jsonMapper.fromJson(responseObject, ApplicationVersionResponse.class);
                        int ver = Integer.parseInt(applicationVersionResponse.getApplicationVersion());
                        int plyVsn = Integer.parseInt(applicationVersionResponse.getLastMajorReleaseVersion());
                        String releaseNote = applicationVersionResponse.getReleaseNote();
                        // The server's application version is compared with the fixed value 54,
                        // and at or below it no update is offered. Example: 54 routes onward,
                        // while 55 goes to the checks below.
                        if (ver <= 54) {
                            navigateToNextScreen();
                        } else {
                            // A major release, or a last major release above 54, forces the
                            // update. Example: version 55 of another release type with last major
                            // 56 is forced; with last major 50, the effective date decides.
                            if (applicationVersionResponse.getReleaseType().equalsIgnoreCase("MAJOR_RELEASE") || 54 < plyVsn) {
                                showUpdateDialog(releaseNote, true);
                            } else {
                                try {
                                    Calendar calendar = Calendar.getInstance();
                                    // The effective date is converted from UTC (yyyy-MM-dd'T'HH:mm:ssZ)
                                    // to local "dd-MM-yyyy HH:mm" and reparsed at day precision, giving local
                                    // midnight. Example: today's date yields a midnight already
                                    // passed, diff <= 0, so the update is forced; tomorrow's date
                                    // yields a positive diff and an optional prompt.
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                                    String sdate = DateFormats.formatUtcToLocal("dd-MM-yyyy HH:mm", applicationVersionResponse.getEffectiveDate());
                                    Date date = sdf.parse(sdate);
                                    long event_date = date.getTime();
                                    // diff is the time from now until that local midnight, in
                                    // milliseconds.
                                    long diff = event_date - calendar.getTimeInMillis();
                                    if (diff <= 0) {
                                        showUpdateDialog(releaseNote, true);
                                    } else {
                                        showUpdateDialog(releaseNote, false);
                                    }

                                } catch (ParseException e) {
                                    // An unparseable date only prints the stack trace: no dialog
                                    // appears and startup stops here.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        IpayError ipayError = jsonMapper.fromJson(responseObject, IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops),getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,retryRequestCode,getString(R.string.retry));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error),ipayError.getErrorMessage(),DialogType.ERROR,
                                    getString(R.string.close));
                        } else {
                            showError(getString(R.string.error),getString(R.string.error_server),DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
                }
            }
        });
    }

    /**
     * Request code 100 comes back from a retry dialog and recreates the activity, so onCreate runs
     * again and the whole startup sequence restarts. Code 905 comes back from the lock screen and,
     * on RESULT_OK, passes the stored user id to checkLockStatus. Other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == retryRequestCode) {
            if (resultCode == RESULT_OK) {
                recreate();
            }
        } else if (requestCode == 905) {
            if (resultCode == RESULT_OK) {
                checkLockStatus(AppContext.getSession().getUserId(),false);
            }
        }


    }

    /**
     * Sends the Play Integrity token, the platform "Android" and the request id from the earlier
     * reference to the verification URL. Only a successful response whose device integrity status
     * is "Y", in any letter case, lets startup reach the version check.
     */
    public void submitIntegrityToken(IntegrityTokenResponse response, PlayIntegrityRef playIntegrityRef) {
        PlayIntegrityRequest playIntegrityRequest = new PlayIntegrityRequest();
        playIntegrityRequest.setPlatform("Android");
        playIntegrityRequest.setIntegrityToken(response.token());
        playIntegrityRequest.setRequestId(playIntegrityRef.getRequestId());
        String integrityVerifyUrl = AppContext.getSession().getIntegrityVerifyUrl();
        String token = AppContext.getSession().getAuthToken();
        showProgress(true);
        AppContext.getApiClient(ActSplashScreen.this).requestWithPriority(playIntegrityRequest, integrityVerifyUrl,
                token, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseString, int httpStatusCode) {
                showProgress(false);
                if (httpStatusCode == 200) {
                    Gson jsonMapper = new Gson();
                    IpayResponseObject responseData =jsonMapper.fromJson(responseString, IpayResponseObject.class);
                    boolean success = ResponseCode.success.matches(responseData.getResponseCode());
                    JsonObject responseObject = responseData.getResponseObject();
                    if (success) {
                        // This local variable shadows the token parameter; from here on the name
                        // refers to the server's verdict.
                        PlayIntegrityResponse response = jsonMapper.fromJson(responseObject, PlayIntegrityResponse.class);
                        // A null verdict, or any status other than "Y", is treated as an untrusted
                        // device.
                        if (response != null && "Y".equalsIgnoreCase(response.getDevIntgStatus())) {
                            checkAppVersion();
                        } else {
                            showError(getString(R.string.error),"Device not trusted.",DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }else {
                        IpayError ipayError = jsonMapper.fromJson(responseObject.toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops),getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,retryRequestCode,getString(R.string.retry));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error),ipayError.getErrorMessage(),DialogType.ERROR,
                                    getString(R.string.close));
                        } else {
                            showError(getString(R.string.error),getString(R.string.error_server),
                                    DialogType.ERROR,getString(R.string.close));
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the task-root test, so even a second launch that finishes at once
        // leaves the session inactive.
        AppContext.getSession().setSessionState(SessionState.Inactive.name());
        if (!isTaskRoot()) {
            //Shouldn't be launched as second activity.
            finish();
            return;
        }
        setContentView(R.layout.splash_screen);
        progressBar = findViewById(R.id.progressBar);
        versionView = findViewById(R.id.tvVersion);
        copyrightView = findViewById(R.id.tvCopyright);
        versionView.setText("2.14.2");
        SimpleDateFormat format = new SimpleDateFormat("yyyy");
        String formattedDate = format.format(new Date());
        String copyRight =
                MessageFormat.format("{0}  {1}", getString(R.string.about_ui_copyright), formattedDate);
        copyrightView.setText(copyRight);
        // 100 steps of 10 ms give at least one second of progress before startIntegrityFlow runs
        // on this background thread, which is why that method posts to the UI thread. An interrupt
        // is caught and printed, and that step repeats, because the counter only advances after a
        // full sleep.
        new Thread() {
            @Override
            public void run() {
                int i = 0;
                while (i < 100) {
                    try {
                        sleep(10);
                        i++;
                        progressBar.setProgress(i);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                startIntegrityFlow();

            }
        }.start();
    }

}
