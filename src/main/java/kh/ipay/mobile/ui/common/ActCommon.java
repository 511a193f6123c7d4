package kh.ipay.mobile.ui.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.firebase.iid.FirebaseInstanceId;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import security.KeyGenParameterSpecHelper;
import device.DeviceInfo;

import dialog.DialogType;
import json.JsonMapper;
import shared.IntegrityCallback;
import shared.NotificationHandler;
import shared.SessionState;

import network.RequestPriority;
import network.ResponseCode;

import callback.ApiCallback;

import app.schedule.ScheduleType;

import notifications.NotificationActions;
import notifications.NotificationRouter;
import notifications.NotificationType;

import app.util.AmountFormatter;

import api.PaymentInfoFetcher;
import api.ResponseListener;

import app.merchant.MerchantType;

import callback.ActionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.history.DownloadLoader;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.models.ids.IsNoLoginTokenSuccess;
import kh.ipay.mobile.models.ids.RefreshTokenRequest;
import kh.ipay.mobile.models.merchant.NearbyMerchantRange;
import kh.ipay.mobile.models.merchant.PaymentInfoResponse;
import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;
import kh.ipay.mobile.models.notification.IAdNotification;
import kh.ipay.mobile.models.notification.Notification;
import kh.ipay.mobile.models.notification.RequestPaymentNotification;
import kh.ipay.mobile.models.notification.SchedulePaymentNotification;
import kh.ipay.mobile.models.notification.SplitBillNotification;
import kh.ipay.mobile.models.notification.WebPaymentNotification;
import kh.ipay.mobile.models.play_integrity.PlayIntegrityRef;
import kh.ipay.mobile.models.profile.ChangeLanguageRequest;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.profile.DeviceRegister;
import kh.ipay.mobile.models.profile.RegisterCustomerPojo;
import kh.ipay.mobile.models.profile.UserBlock;
import kh.ipay.mobile.models.profile.newDeviceVerification.NewDeviceCheck;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bank.ActAccounts;
import kh.ipay.mobile.ui.contact_ipay.ActSelectContactMethod;
import kh.ipay.mobile.ui.customui.ProgressWheel;
import kh.ipay.mobile.ui.iad.ActViewiAd;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;
import kh.ipay.mobile.ui.notifications.ActNotification;
import kh.ipay.mobile.ui.notifications.ActNotificationLogoutPopup;
import kh.ipay.mobile.ui.notifications.ActNotificationPopUp;
import kh.ipay.mobile.ui.profile.ActAssociatedBankAccounts;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterKyc;
import kh.ipay.mobile.ui.profile.verification.ActNewDeviceVerify;
import kh.ipay.mobile.ui.questions.ActSecQuestions;
import kh.ipay.mobile.ui.settings.ActFingerPrint;
import kh.ipay.mobile.ui.settings.ActPin;
import kh.ipay.mobile.util.AppSettings;
import kh.ipay.mobile.util.firebase.FirebaseMessageService;
import kh.ipay.mobile.util.security.MyDevice;

public class ActCommon extends AppCompatActivity implements NotificationRouter, NotificationActions, NotificationHandler {
    private static final String TAG = ActCommon.class.getSimpleName();
    public static int defaultRequestCode = 902;
    /**
     * Counts outstanding showProgress(true) calls so overlapping requests keep the spinner up
     * until the last one ends. It is static, so every instance shares it, and onCreate resets it
     * to zero.
     */
    private static int progressCount;
    /**
     * Holds a notification bundle that arrived while no username was stored; openHomeOrPending
     * replays it instead of opening home, and handleNotificationBundle clears it once it has been
     * handled.
     */
    private static Bundle pendingNotificationBundle;
    /**
     * Matches the request code on which onActivityResult finishes this activity; the error paths
     * pass the literal 504 rather than this field.
     */
    public final int connectionErrorCode = 504;
    public final int requestCodeDialog = 1029;
    /**
     * Request code of the "not logged in" error page: on return, RESULT_OK opens the main screen
     * and RESULT_CANCELED finishes this activity.
     */
    private final int notLoggedInCode = 20;
    /**
     * Assigned in onCreate; every network, settings and account helper below reaches its clients
     * through it, so none of them work before onCreate.
     */
    public IPayApplication app;
    /**
     * Created in onCreate with this activity registered as both its notification router and its
     * actions target.
     */
    public FirebaseMessageService messageService;
    /**
     * Set by onActivityResult just before logout (true for result 301, false for 302);
     * openStartScreen reads it to choose the login screen or the introduce-code screen.
     */
    public boolean loginRequired;
    public RegisterCustomerPojo registerCustomer;
    /**
     * onActivityResult compares against this field at run time, so changing it changes which
     * result opens ActAccounts.
     */
    public int requestCodeAccounts = 1042;
    public int requestCodeLogin = 1043;
    public final int requestCodeScan = 1059;
    /**
     * Last locale applied by applyLocale.
     */
    Locale currentLocale;
    /**
     * Request code whose RESULT_OK makes onActivityResult open the main screen.
     */
    private int requestCodeMainScreen = 2;
    /**
     * Copied from the customer in checkLockStatus and read later in checkNewDevice's utility-list
     * callback, where "N" sends the user to security questions. If checkLockStatus has not run, it
     * is null and that path opens home.
     */
    private String accountRecoveryEnabled;

    /**
     * Device-logout push: starts the logout popup activity straight from the calling thread.
     */
    @Override
    public void onDeviceLogout() {
        showLogoutPopup();
    }

    /**
     * Title and body are not used; only the schedule data is passed on, and it is posted to the UI
     * thread.
     */
    @Override
    public void onScheduleNotified(final SchedulePaymentNotification schedulePaymentNotification, final String title, final String body) {
        handleSchedulePayment(schedulePaymentNotification);
    }

    /**
     * The payment-request object is not read; the notification list opens with
     * showOnlyPaymentRequests=true.
     */
    @Override
    public void onRequestPayment(RequestPaymentNotification requestPaymentNotification) {
        runOnUiThread(() -> startActivity(new Intent(ActCommon.this, ActNotification.class).putExtra("showOnlyPaymentRequests", true)));
    }

    /**
     * Both notice callbacks have empty bodies here.
     */
    @Override
    public void onNoticeDismissed() {

    }

    @Override
    public void onNoticeShown() {

    }


    /**
     * Opens the notification list with appStartFromPushN=true; openFenroTecNotification reaches it
     * through runOnUiThread.
     */
    private void openNotificationList() {
        Intent intent = new Intent(ActCommon.this, ActNotification.class);
        intent.putExtra("appStartFromPushN", true);
        startActivity(intent);
    }

    /**
     * Reached from checkNewDevice when the server reports isNewDevice "Y".
     */
    private void openNewDeviceVerify() {
        Intent intent = new Intent(ActCommon.this, ActNewDeviceVerify.class);
        startActivity(intent);
    }

    /**
     * Posts to the utility-merchant URL for this id and hands the parsed UtilityMerchantRequest to
     * the callback. The callback runs only when that parse succeeds; every other outcome shows an
     * error page, and the progress spinner is shown for the length of the request.
     */
    private void fetchUtilityMerchant(int id, UtilityMerchantCallback callback) {
        String url = app.getSettings().getUtilityMerchantUrl(id);
        String token = DeviceInfo.getAuthToken(ActCommon.this);

        showProgress(true);
        app.getApiClient(ActCommon.this).post(null, url,
                token, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        showProgress(false);

                        if (responseCode == 200) {
                            Gson mapper = new Gson();
                            IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);
                            // The response code inside the envelope is not checked here. A failed
                            // Gson parse of the inner object is what routes to the error branch,
                            // and because the callback runs inside the try, an exception it throws
                            // is handled the same way.
                            try {
                                UtilityMerchantRequest utilityMerchantRequest = mapper.fromJson(responseObject.getResponseObject().toString(), UtilityMerchantRequest.class);
                                callback.onResult(utilityMerchantRequest);
                            } catch (Exception e) {
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                // Error codes arrive as strings. "504" is shown as a connection
                                // problem through showErrorIfSessionActive, so nothing appears
                                // once the session is SessionOut; request code 504 brings the
                                // page's result back to onActivityResult.
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error),
                                            error.getErrorMessage() != null ? error.getErrorMessage() : getString(R.string.error_server),
                                            DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                });
    }

    /**
     * The soft keyboard can only be hidden through a focused view's window token, so this does
     * nothing when the activity has no focused view. It is static so callers can pass any
     * activity.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(activity
                            .getCurrentFocus().getWindowToken(),
                    0);
    }

    /**
     * Picks the result screen by dialog type. INFO opens the two-option popup and PERMISSION opens
     * the permission screen, both for a result with the given code. Any other type opens
     * ActErrorPage, which also carries the type name and the button label, and it is started for a
     * result only when requestCode is non-zero. For example, showError passes 0, so its page never
     * reports back, while showErrorIfSessionActive with 504 gets its result back in
     * onActivityResult.
     */
    private void showResultPage(String title, String msg, int requestCode, DialogType type, String btn) {
        Intent intent;
        if (type.name().equals(DialogType.INFO.name())) {
            intent = new Intent(ActCommon.this, ActPopupTwoOption.class);
            intent.putExtra("requestCode", requestCode);
            intent.putExtra("title", title);
            intent.putExtra("message", msg);
            startActivityForResult(intent, requestCode);
        } else if (type.name().equals(DialogType.PERMISSION.name())) {
            intent = new Intent(ActCommon.this, ActPermissionRequest.class);
            intent.putExtra("requestCode", requestCode);
            intent.putExtra("title", title);
            intent.putExtra("message", msg);

            startActivityForResult(intent, requestCode);
        } else {
            intent = new Intent(ActCommon.this, ActErrorPage.class);
            intent.putExtra("title", title);
            intent.putExtra("message", msg);
            intent.putExtra("type", type.name());
            intent.putExtra("btn", btn);
            if (requestCode == 0) {
                startActivity(intent);
            } else {
                intent.putExtra("requestCode", requestCode);
                startActivityForResult(intent, requestCode);
            }
        }

    }

    /**
     * Resets the stored registration in settings before the code-entry screen opens;
     * openStartScreen calls it when loginRequired is false.
     */
    private void openIntroduceCode() {
        app.getSettings().resetRegistration();
        startActivity(new Intent(ActCommon.this, ActIntroduceCode.class));
    }

    /**
     * PUTs to the self-unlock URL with the no-login token. A success envelope shows nothing;
     * failures follow the usual 504, server-message or generic-error order. checkLockStatus calls
     * it without waiting when the customer has isAfterSelfUnlock "Y".
     */
    private void refreshCustomerStatus() {
        String url = app.getSettings().getSelfUnlockUrl();
        String token = app.getSettings().getNoLoginToken();

        showProgress(true);
        app.getApiClient(ActCommon.this).put(null, url, token,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        showProgress(false);
                        if (responseCode == 200) {
                            Gson mapper = new Gson();
                            IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);

                            // Only the non-success envelope is parsed further; the success body is
                            // not read.
                            if (!ResponseCode.success.isSuccess(responseObject.getResponseCode())) {
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error),
                                            error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error),
                                            getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));

                        }
                        showProgress(false);
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * Second step of the post-login flow, called from checkLockStatus for an active customer whose
     * KYC is settled. A new device opens verification. A device with neither PIN nor fingerprint
     * enabled must set a PIN first. Otherwise the utility list is saved and navigation continues.
     */
    protected void checkNewDevice() {
        String url = app.getSettings().getNewDeviceCheckUrl(app.getSettings().getUserType());
        String token = DeviceInfo.getAuthToken(ActCommon.this);

        showProgress(true);
        app.getApiClient(ActCommon.this).post(null, url,
                token, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        if (responseCode == 200) {
                            Gson mapper = new Gson();
                            IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);

                            if (ResponseCode.success.isSuccess(responseObject.getResponseCode())) {
                                showProgress(false);

                                // If the response returns "isNewDevice" as "Y", ActNewDeviceVerify is opened

                                NewDeviceCheck newDeviceCheck = mapper.fromJson(responseObject.getResponseObject().toString(), NewDeviceCheck.class);
                                // Objects.equals accepts a null flag, which counts as not a new
                                // device; only the exact string "Y" opens verification.
                                if (Objects.equals(newDeviceCheck.getIsNewDevice(), "Y"))
                                    openNewDeviceVerify();
                                else {
                                    // With no local security set up, ActPin is opened for result
                                    // 100; onActivityResult then refreshes the no-login token and
                                    // reruns checkLockStatus, which leads back here with a PIN in
                                    // place.
                                    if (!app.getSettings().isPinEnabled() && !app.getSettings().isFingerprintEnabled()) {
                                        Intent intent = new Intent(ActCommon.this, ActPin.class);
                                        intent.putExtra("hide_back", true);
                                        intent.putExtra("security_type", 100);
                                        startActivityForResult(intent, 100);
                                    }else {
                                        fetchAndSaveUtilityList(new ApiCallback() {
                                            @Override
                                            public void onResponse(IpayResponseObject ipayResponseObject) {
                                                // fetchMerchantRange is started without waiting; it
                                                // stores the search range asynchronously while
                                                // navigation continues below.
                                                fetchMerchantRange();
                                                // "N" sends the user to security questions; any
                                                // other value, null included, goes to home or to a
                                                // pending notification.
                                                if ("N".equals(accountRecoveryEnabled)) {
                                                    startActivity(new Intent(ActCommon.this, ActSecQuestions.class));
                                                } else {
                                                    openHomeOrPending();
                                                }
                                            }
                                        });
                                    }
                                }

                            } else {
                                // Same error order as the other requests: "504" as a connection
                                // problem, then the server's message, then the generic server
                                // error.
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error),
                                            error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error),
                                            getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                        showProgress(false);
                    }
                });
    }

    /**
     * The interface passes body before title; they are handed to showIAdDialog as title then
     * message. Exceptions are logged so a bad payload does not crash the UI thread.
     */
    @Override
    public void onIAdNotification(final IAdNotification iAdNotification, final String body, final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showIAdDialog(iAdNotification, title, body);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("notification", e.getMessage());
                }
            }
        });
    }

    /**
     * Rates a password as "too_short", "invalid", "week", "good" or "strong" by counting how many
     * pairs of character-class tests it passes. Each pattern is matched against the whole string,
     * and the Log.d calls only trace the matches and the running score.
     */
    protected String checkPasswordStrength(String password) {
        // P1 needs an ASCII letter and P2 a digit. P3 needs at least one listed symbol and P4 at
        // least two, P5 at least two digits, and P6 at least two letters. The commas inside the
        // symbol class are literal members, so a comma counts as a symbol.
        Pattern P1 = Pattern.compile("(?=.*[a-zA-Z]).*");
        Log.d("P:", P1.matcher(password).matches() ? "P1 -> true" : "P1 -> false");
        Pattern P2 = Pattern.compile("(?=.*[0-9]).*");
        Log.d("P:", P2.matcher(password).matches() ? "P2 -> true" : "P2 -> false");
        Pattern P3 = Pattern.compile("(.*[!,#,$,%,&,',(,),*,+,\\-,.,/,:,;,<,=,>,?,@,\\\",[,],^,_,`,{,|,},~].*)");
        Log.d("P:", P3.matcher(password).matches() ? "P3 -> true" : "P3 -> false");
        Pattern P4 = Pattern
                .compile("(.*[!,#,$,%,&,',(,),*,+,\\-,.,/,:,;,<,=,>,?,@,\\\",[,],^,_,`,{,|,},~].*[!,#,$,%,&,',(,),*,+,\\-,.,/,:,;,<,=,>,?,@,\\\",[,],^,_,`,{,|,},~].*)");
        Log.d("P:", P4.matcher(password).matches() ? "P4 -> true" : "P4 -> false");
        Pattern P5 = Pattern.compile("(.*[0-9].*[0-9].*)");
        Log.d("P:", P5.matcher(password).matches() ? "P5 -> true" : "P5 -> false");
        Pattern P6 = Pattern.compile("(.*[a-zA-Z].*[a-zA-Z].*)");
        Log.d("P:", P6.matcher(password).matches() ? "P6 -> true" : "P6 -> false");

        // Length is checked before any scoring: under 8 characters is always "too_short", whatever
        // the mix.
        if (password.length() < 8) {
            return "too_short";
        } else {
            // Each passed test adds one point, and there are eight tests: letter+digit,
            // letter+symbol, digit+symbol, letter+two symbols, digit+two symbols, two letters+two
            // digits, two symbols+two digits, and letter+digit+symbol.
            int totalPoints = 0;
            if (P1.matcher(password).matches() && P2.matcher(password).matches()) {
                totalPoints++;
                Log.d("P=" + totalPoints, "P1 & P2 -> true");
            }

            if (P1.matcher(password).matches() && P3.matcher(password).matches()) {
                totalPoints++;
                Log.d("P=" + totalPoints, "P1 & P3 -> true");
            }
            if (P2.matcher(password).matches() && P3.matcher(password).matches()) {
                totalPoints++;
                Log.d("P=" + totalPoints, "P2 & P3 -> true");
            }

            if (P1.matcher(password).matches() && P4.matcher(password).matches()) {
                totalPoints++;
                Log.d("P=" + totalPoints, "P1 & P4 -> true");
            }

            if (P2.matcher(password).matches() && P4.matcher(password).matches()) {
                totalPoints++;
                Log.d("P=" + totalPoints, "P2 & P4 -> true");
            }

            // The two-letters-and-two-digits test is the only one that rewards repetition without
            // needing a symbol; "abcdef12" scores here and on letter+digit, 2 points in all.
            if (P6.matcher(password).matches() && P5.matcher(password).matches()) {
                totalPoints++;
                Log.d("P=" + totalPoints, "P1 & P5 -> true");
            }

            if (P4.matcher(password).matches() && P5.matcher(password).matches()) {
                totalPoints++;
                Log.d("P=" + totalPoints, "P3 & P5 -> true");
            }

            if (P1.matcher(password).matches() && P2.matcher(password).matches() && P3.matcher(password).matches()) {
                totalPoints++;
                Log.d("P=" + totalPoints, "P1 & P2 & P3 -> true");
            }

            Log.d("P=" + totalPoints, "P3 & P5 -> true");

            // Thresholds: 0 points gives "invalid", 1 gives "week", 2 gives "good", 3 or more
            // gives "strong". For example, "12345678" passes no pair and gives "invalid",
            // "abcdefg1" scores 1 and gives "week", "abcdef12" scores 2 and gives "good", and
            // "abcdef1!" passes letter+digit, letter+symbol, digit+symbol and all three for 4
            // points, giving "strong".
            if (totalPoints == 0) {
                return "invalid";
            } else if (totalPoints < 2) {
                return "week";
            } else if (totalPoints < 3) {
                return "good";
            } else {
                return "strong";
            }
        }
    }

    /**
     * The priority string doubles as the notification id for the read mark, so it must parse as an
     * int; otherwise NumberFormatException is thrown before the popup starts. The read request is
     * sent without waiting for its reply.
     */
    public void showNotificationPopup(final String msg, final String title, final String date, final String priority, final String logoPath) {
        markNotificationRead(Integer.parseInt(priority));
        Intent intent = new Intent(ActCommon.this, ActNotificationPopUp.class);
        intent.putExtra("date", date);
        intent.putExtra("title", title);
        intent.putExtra("body", msg);
        intent.putExtra("image", logoPath);
        startActivity(intent);
    }

    /**
     * The interface order (date, msg, title) is rearranged for showNotificationPopup. Running on
     * the UI thread inside try/catch means a bad priority number is logged rather than crashing.
     */
    @Override
    public void onNotificationPopup(final String date, final String msg, final String title, final String priority, final String logoPath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    showNotificationPopup(msg, title, date, priority, logoPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("notification", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onSplitBillNotification(final SplitBillNotification splitBillNotification) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds "<name> requested <currency> <amount>", with the amount first turned
                    // into a string and then formatted by AmountFormatter.
                    String message = splitBillNotification.getName() + " requested " + splitBillNotification.getCurrencyType() + " "
                            + AmountFormatter.format(String.valueOf(splitBillNotification.getTxnAmount()));
                    // Tagged BILL_SPLIT so the dialog's View button opens the notification list.
                    showFenroTecDialog(splitBillNotification, getString(R.string.bill_split), message, NotificationType.BILL_SPLIT);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("notification", e.getMessage());
                }
            }
        });
    }

    @Override
    public void onWebPaymentNotification(final WebPaymentNotification webPaymentNotification, final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Tagged WEB_PAYMENT, which is the only type the web-payment dialog's View
                    // button acts on.
                    showWebPaymentDialog(webPaymentNotification, title, message, NotificationType.WEB_PAYMENT);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("notification", e.getMessage());
                }
            }
        });
    }

    /**
     * fetch an api by instrument ref to view payment info
     */
    public void openPaymentScreen(String token, boolean hideScanQR, boolean openFromWebPayment, boolean fromBeaconDetect) {
        // The token parameter is the instrument reference placed into the payment-info URL; the
        // request itself is authorised with the stored access token.
        String url = app.getSettings().getPaymentInfoUrl(token);
        String accessToken = DeviceInfo.getAuthToken(ActCommon.this);
        showProgress(true);
        app.getApiClient(ActCommon.this).post(null, url,
                accessToken, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        Log.d(TAG, "getPaymentInfo | onRequestComplete: " + result);
                        showProgress(false);
                        if (responseCode == 200) {
                            Gson mapper = new Gson();
                            IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);

                            if (ResponseCode.success.isSuccess(responseObject.getResponseCode())) {
                                JsonObject object = responseObject.getResponseObject();
                                PaymentInfoResponse payRequest = mapper.fromJson(
                                        object, PaymentInfoResponse.class);
                                Intent intent;
                                // API 23 (M) and above open ActPayment; older devices open
                                // ActPaymentLower.
                                if (Build.VERSION.SDK_INT >= 23) {
                                    intent = new Intent(ActCommon.this, ActPayment.class);
                                } else {
                                    intent = new Intent(ActCommon.this, ActPaymentLower.class);
                                }
                                if (intent.hasExtra("data")) {
                                    intent.removeExtra("data");
                                }
                                // With CLEAR_TOP, an existing payment activity in the task is
                                // brought forward and the activities above it are finished,
                                // instead of a second copy being stacked.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                // NFC-style launches (hideScanQR) set fromNfc; the beacon flag is
                                // only checked when hideScanQR is false.
                                if (hideScanQR) {
                                    intent.putExtra("fromNfc", true);
                                    intent.putExtra("payee_type", MerchantType.Instrument_merchant.name());
                                } else if (fromBeaconDetect) {
                                    intent.putExtra("fromBeacon", true);
                                }
                                MerchantType payType;
                                if (openFromWebPayment)
                                    payType = MerchantType.Web_merchant;
                                else
                                    payType = MerchantType.Instrument_merchant;

                                // payee_type is Web_merchant for web-payment launches and
                                // Instrument_merchant otherwise; putExtra replaces any earlier
                                // value under the same key.
                                intent.putExtra("payee_type", payType.name());
                                intent.putExtra("instrumentRef", payRequest.getInstrumentReference());
                                intent.putExtra("name", payRequest.getName());
                                intent.putExtra("logo", payRequest.getLogoImagePath());
                                intent.putExtra("upid", payRequest.getUpid());
                                intent.putExtra("amount", payRequest.getAmount());
                                startActivity(intent);
                            } else {
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    // Unlike most paths, a server message is shown through
                                    // showErrorIfSessionActive with request code 1027, so the page
                                    // is suppressed after SessionOut and returns a result.
                                    showErrorIfSessionActive(getString(R.string.error),
                                            error.getErrorMessage(), DialogType.ERROR, 1027, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error),
                                            getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }

                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                });
    }

    /**
     * Reuses the logout-confirm layout as a two-button View/Dismiss dialog that touches outside
     * cannot cancel. The Object is cast to WebPaymentNotification only when the type is
     * WEB_PAYMENT, so other types make View do nothing.
     */
    public void showWebPaymentDialog(Object object, String title, String message, NotificationType notificationType) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(
                androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button dialogButton = (Button) dialog.findViewById(R.id.btnOk);
        Button dialogButtonDismiss = (Button) dialog.findViewById(R.id.btnCancel);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvmessage = (TextView) dialog.findViewById(R.id.tvmessage);
        tvTitle.setText(title);
        tvmessage.setText(message);

        dialogButton.setText(getString(R.string.view));
        dialogButtonDismiss.setText(getString(R.string.dismiss));

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notificationType == NotificationType.WEB_PAYMENT) {
                    WebPaymentNotification webPaymentNotification = (WebPaymentNotification) object;
                    openPaymentScreen(webPaymentNotification.getInstrumentReference(), false, true, false);
                }
            }
        });

        dialogButtonDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Utility method to handle a bundle of data from intent
     */
    protected void handleNotificationBundle(Bundle bundle) {
        // A stored username counts as logged in. Without one, the bundle is kept in
        // pendingNotificationBundle and the not-logged error page opens with notLoggedInCode; its
        // RESULT_OK leads to openMainScreen and RESULT_CANCELED finishes this activity.
        if (app.getSettings().getUsername() != null) { //only attempt to open objects if has been already logged in

            // The bundle must carry notificationType: a missing key gives null here and the
            // equalsIgnoreCase calls below throw. Types are matched case-insensitively against the
            // enum names.
            String notificationType = bundle.getString("notificationType");
            String data = bundle.getString("data");
            Gson jsonMapper = new Gson();

            if (notificationType.equalsIgnoreCase(NotificationType.WEB_PAYMENT.name())) {
                WebPaymentNotification webPaymentNotification = jsonMapper.fromJson(data, WebPaymentNotification.class);
                openPaymentByInstrument(webPaymentNotification.getInstrumentReference());
            } else if (notificationType.equalsIgnoreCase(NotificationType.IAD_NOTIFICATION.name())) {
                IAdNotification iAdNotification = jsonMapper.fromJson(data, IAdNotification.class);
                openIAd(iAdNotification.getAdId());
            } else if (notificationType.equalsIgnoreCase(NotificationType.BILL_SPLIT.name())) {
                // Bill-split bundles ignore their data and just open the notification list.
                openFenroTecNotification();
            } else if (notificationType.equalsIgnoreCase(NotificationType.CUSTOMER_DEVICE_LOGOUT_NOTIFICATION.name())) {
                if (app.getSettings().getUsername() != null) {
                    showLogoutPopup();
                }
            } else {
                // Clearing first makes openHomeOrPending start the home screen instead of handing
                // this same bundle back here, which would loop.
                pendingNotificationBundle = null;
                openHomeOrPending();
                // General notifications are read from the separate "notification" key, not "data",
                // and their popup passes priority "0", so notification id 0 is marked read.
                Notification generalNotification = jsonMapper.fromJson(bundle.getString("notification"), Notification.class);
                showNotificationPopup(generalNotification.getBody(), generalNotification.getTitle(), null, "0", generalNotification.getIcon());
            }

            // Cleared after every logged-in branch so a replayed bundle is handled once.
            pendingNotificationBundle = null;
        } else {
            pendingNotificationBundle = bundle;
            showErrorIfSessionActive(getString(R.string.error),
                    getString(R.string.not_logged), DialogType.ERROR, notLoggedInCode, getString(R.string.close));
        }
    }

    /**
     * Lets notification callbacks from other threads open the notification list on the UI thread.
     */
    public void openFenroTecNotification() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openNotificationList();
            }
        });
    }

    /**
     * ACTION_CALL needs CALL_PHONE. Without it, this only asks for the permission with request
     * code 0 and places no call in this invocation. onActivityResult calls it for request 8 with
     * result 301.
     */
    public void callSupport() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:010000000"));

        if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent);
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    0);
        }
    }

    /**
     * Posts to the UI thread so schedule notifications from background threads can start
     * activities.
     */
    public void handleSchedulePayment(SchedulePaymentNotification schedulePaymentNotification) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openSchedulePayment(schedulePaymentNotification);
            }
        });
    }

    /**
     * Used for web-payment bundles in handleNotificationBundle; the fetch runs on the UI thread
     * through PaymentInfoFetcher.
     */
    public void openPaymentByInstrument(final String instrumentRef) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PaymentInfoFetcher(ActCommon.this).fetchPaymentInfo(instrumentRef, false, true, false);
            }
        });
    }

    /**
     * Returns true only when a running process named after this package reports
     * IMPORTANCE_FOREGROUND; a null process list counts as not in the foreground. onSessionCheck
     * uses it to decide between asking for the PIN now and marking the session out.
     */
    public boolean isAppInForeground() {
        ActivityManager activityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        if (processInfos == null)
            return false;

        final String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && processInfo.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whole-string match against the platform's e-mail pattern.
     */
    protected boolean isValidEmail(String target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Parses with SimpleDateFormat in the default locale and compares with the current instant.
     * Unparseable input leaves d null and returns false. Because a date-only pattern parses to
     * midnight, today's date is already in the past: "dd/MM/yyyy" with today gives false and with
     * tomorrow gives true.
     */
    public boolean isDateInFuture(String selectedDate, String pattern) {

        Date d = null;
        try {
            d = new SimpleDateFormat(pattern).parse(selectedDate);
        } catch (Exception ex) {
        }
        Date date = new Date();
        if (d != null && d.after(date)) {
            return true;
        } else
            return false;

    }

    /**
     * Exactly nine ASCII digits and nothing else: "123456789" passes, while "12345678" and
     * "+85512345" fail.
     */
    public boolean isValidNineDigitNumber(String number) {
        Pattern pattern = Pattern.compile("^\\d{9}$");
        Matcher matcher = pattern.matcher(number);
        return matcher.matches();
    }

    /**
     * True when the text is null or holds only whitespace.
     */
    public boolean isEmptyEditText(EditText editText) {
        return !(editText.getText() != null && !editText.getText().toString().trim().isEmpty());
    }

    /**
     * Same whitespace rule as the EditText check, for any TextView.
     */
    public boolean isEmptyTextView(TextView textView) {
        return !(textView.getText() != null && !textView.getText().toString().trim().isEmpty());
    }

    /**
     * True for null, "" and whitespace-only strings; getStringExtraSafe relies on it.
     */
    public boolean isBlank(String string) {
        return !(string != null && !string.trim().isEmpty());
    }

    /**
     * Logs in with the fixed guest username. A returned access token is stored in AccountManager,
     * the guest flag is set, and the chain continues with fetchCustomer, then fetchMerchantRange,
     * which opens home for guests. A 200 reply without a token is read as an error envelope. A 400
     * is split by its body text, and any other code shows the generic server error.
     */
    public void loginAsGuest() {
        showProgress(true);

        app.getAuthClient(this).login(AppSettings.GUEST_USERNAME, "<guest-password>", new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                showProgress(false);
                if (responseCode == 200) {
                    Gson jsonMapper = new Gson();
                    IsLoginSuccess success = jsonMapper.fromJson(result, IsLoginSuccess.class);
                    if (success.getAccess_token() != null) {
                        Account account = new Account(AppSettings.GUEST_USERNAME, DeviceInfo.ACCOUNT_TYPE);
                        AccountManager accountManager = app.getAccountManager(ActCommon.this.getApplicationContext());
                        // The account is added with no password. addAccountExplicitly returns
                        // false if the account already exists, and the token and user data are
                        // written to that account either way.
                        accountManager.addAccountExplicitly(account, null, null);
                        accountManager.setAuthToken(account, DeviceInfo.AUTH_TOKEN_TYPE, success.getAccess_token());
                        // The refresh token is kept as account user data under "refresh_token",
                        // next to the access token stored as the auth token.
                        accountManager.setUserData(account, "refresh_token", success.getRefresh_token());
                        app.getSettings().setUsername(account.name);
                        app.getSettings().setGuestUser(true);
                        showProgress(false);
                        fetchCustomer(app.getSettings().getUsername());
                    } else {
                        IpayResponseObject responseObject = jsonMapper.fromJson(result, IpayResponseObject.class);
                        IpayError error = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (error.getErrorMessage() != null) {
                            showError(getString(R.string.err_device_register),
                                    error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.err_device_register), DialogType.ERROR, getString(R.string.close));

                        }
                    }
                } else if (responseCode == 400) {
                    // The 400 body is matched as plain text: "Authentication" means bad
                    // credentials, and a body containing 17003 triggers a no-login-token refresh
                    // followed by a guest lock-status check.
                    if (result.contains("Authentication")) {
                        showError(getString(R.string.error),
                                getString(R.string.error_auth_failed), DialogType.ERROR, getString(R.string.close));
                    } else if (result.contains("17003")) {
                        refreshNoLoginToken(new ResponseListener() {
                            @Override
                            public void onRequestComplete(String result, int responseCode) {
                                checkLockStatus(AppSettings.GUEST_USERNAME, false);
                            }
                        });
                    } else {
                        showError(getString(R.string.error),
                                getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                } else {
                    showError(getString(R.string.error),
                            getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    /**
     * PUTs the username to the block URL with the no-login token, then opens the contact screen
     * with situation "user_account_blocked" whatever the response. checkLockStatus calls it for
     * statuses it does not allow in.
     */
    public void blockUser(String userName) {
        String url = app.getSettings().getUserBlockUrl();
        String token = app.getSettings().getNoLoginToken();
        UserBlock userBlock = new UserBlock();
        userBlock.setUsername(userName);
        app.getApiClient(ActCommon.this).put(userBlock, url,
                token, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        openContactMethod("user_account_blocked");
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * Finishes this activity so Back does not return to it.
     */
    protected void openAssociatedAccounts() {
        Intent intent = new Intent(ActCommon.this, ActAssociatedBankAccounts.class);
        intent.putExtra("no_cus_accounts", true);
        startActivity(intent);
        finish();
    }

    /**
     * Called only after a successful UtilityMerchantRequest parse in fetchUtilityMerchant.
     */
    interface UtilityMerchantCallback {
        void onResult(UtilityMerchantRequest utilityMerchantRequest);
    }

    /**
     * Shrinks the view linearly from its current measured height to zero, then sets GONE on the
     * final frame. The duration is the height in dp as milliseconds: 300 px at density 2.0 gives
     * 150 ms.
     */
    public void animateViewCollapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // At interpolatedTime 0.25 with a 300 px start, the height is 300 - 75 = 225
                    // px.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Measures the view at its parent's exact width with unspecified height to learn its natural
     * height, so the parent must already have a width. The view starts at 1 px, is made visible
     * and then grows, with the same dp-as-milliseconds duration as the collapse.
     */
    public void animateViewExpand(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int initialHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Grow the view until it reaches its measured height, then wrap its content
                v.getLayoutParams().height = interpolatedTime == 1 ?
                        ViewGroup.LayoutParams.WRAP_CONTENT : (int) (initialHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Utility method to open home screen or a pending screen from a notification
     */
    public void openHomeOrPending() {
        // A pending bundle is replayed through handleNotificationBundle, which clears it before
        // any branch can call back here. Otherwise home tabs open, and CLEAR_TOP brings an
        // existing home instance forward.
        if (pendingNotificationBundle != null) {
            handleNotificationBundle(pendingNotificationBundle);
        } else {
            Intent intent = new Intent(ActCommon.this, ActHomeTabs.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Utility method to open an advertisement screen from a notification
     */
    public void openIAd(int id) {
        // Passes the ad id as adNo with FromNotification=true; the push-notification paths, the ad
        // dialog and openIAdOnUiThread all come here.
        Intent intent = new Intent(ActCommon.this, ActViewiAd.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("adNo", id);
        intent.putExtra("FromNotification", true);
        startActivity(intent);
    }

    /**
     * Utility method to open login screen
     */
    public void openLogin() {
        startActivity(new Intent(ActCommon.this, ActLogin.class));
    }

    /**
     * Utility method to open main screen
     */
    public void openMainScreen() {
        // try_me is "hide" only when the stored state is "try_me_not". logoutSession stores that
        // for regular users and "try_me_log_out" for guests, so a guest logout shows it.
        // CLEAR_TASK with NEW_TASK makes the main screen the task's only activity.
        Intent intent = new Intent(ActCommon.this, ActMainScreen.class);
        intent.putExtra("try_me", app.getSettings().getTryMeState().equals("try_me_not") ? "hide" : "show"); //if not try me
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }

    /**
     * Finishes this activity after opening accounts with no_cus_accounts=true.
     */
    protected void openAccounts() {
        Intent intent = new Intent(ActCommon.this, ActAccounts.class);
        intent.putExtra("no_cus_accounts", true);
        startActivity(intent);

        finish();
    }

    /**
     * Builds the payment screen from a schedule notification. Bank-account-based schedules ("Y",
     * in any case) skip the payee mobile, and any other value, null included, sends "N" with the
     * payee's mobile. payee_type is set only for fund-transfer and bill-payment schedule types, so
     * other types carry none.
     */
    public void openSchedulePayment(SchedulePaymentNotification data) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(ActCommon.this, ActPayment.class);
        } else {
            intent = new Intent(ActCommon.this, ActPaymentLower.class);
        }
        if ("Y".equalsIgnoreCase(data.getIsBankAccountBased())) {
            intent.putExtra("isBankAccountBased", "Y");
        } else {
            intent.putExtra("isBankAccountBased", "N");
            intent.putExtra("payeeMobile", data.getPayeeMobileNo());
        }
        intent.putExtra("schedule", data);
        intent.putExtra("notification", "y");
        if (data.getPaymentType().equals(ScheduleType.SHEDULE_PAYMENT_FUND_TRANSFER.name())) {
            intent.putExtra("payee_type", MerchantType.Fund_transfer.name());
        } else if (data.getPaymentType().equals(ScheduleType.SHEDULE_BILL_PAYMENT.name())) {
            intent.putExtra("payee_type", MerchantType.Utility_merchant.name());
            intent.putExtra("utility_merchant_id", data.getUtilityMerchantId());
            intent.putExtra("util_ac_no", data.getUtilityAccountNumber());
        }
        intent.putExtra("logo", data.getLogo() != null ? data.getLogo() : "");
        // The pattern "##.00" keeps two decimals and no forced integer digit: 1234.5 becomes
        // "1234.50" and 0.5 becomes ".50".
        DecimalFormat f = new DecimalFormat("##.00");
        intent.putExtra("label_text", "Account No");
        intent.putExtra("amount", f.format(data.getTransactionAmount()));
        intent.putExtra("currencyType", data.getTxnCurrencyType());

        // Bill payments first fetch the utility merchant. Only a utility code of "METF" adds
        // utilMerchCode, and the screen starts only when that fetch succeeds; other schedule types
        // start at once.
        if (data.getPaymentType().equals(ScheduleType.SHEDULE_BILL_PAYMENT.name())) {
            final Intent billIntent = intent;
            fetchUtilityMerchant(data.getUtilityMerchantId(), new UtilityMerchantCallback() {
                @Override
                public void onResult(UtilityMerchantRequest utilityMerchantRequest) {
                    if ("METF".equals(utilityMerchantRequest.getUtilityCode()))
                        billIntent.putExtra("utilMerchCode", utilityMerchantRequest.getUtilityCode());
                    startActivity(billIntent);
                }
            });
        } else {
            startActivity(intent);
        }

    }


    /**
     * Hides the soft keyboard when the screen starts, then walks the whole view tree. Every view
     * that is not an EditText gets a touch listener that hides the keyboard and returns false, so
     * the touch is still handled normally. Setting it replaces any touch listener that view
     * already had. setupActionBar applies it to the custom action bar.
     */
    public void hideKeyboardPopupOnStartingUI(View view) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(ActCommon.this);
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                hideKeyboardPopupOnStartingUI(innerView);
            }
        }
    }

    /**
     * Fire-and-forget GET to the read URL for this id; the reply is only logged, so a failure is
     * silent.
     */
    public void markNotificationRead(final int id) {
        String url = app.getSettings().getNotificationReadUrl(id);
        String token = DeviceInfo.getAuthToken(ActCommon.this);
        app.getApiClient(ActCommon.this).get(null, url, token, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                Log.i("ActNotification", "Notification " + id + " has been marked as read.");
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Registers this device before running the callback. The device id and the push token ("" when
     * none is stored) are saved to settings and sent with the device model and platform. Guest
     * users send the fixed otpKey string below. Other users generate a key pair for the device id
     * and send its public key. callback.onComplete runs only for a success envelope.
     */
    public void registerDevice(final ActionCallback callback) {
        String deviceId = MyDevice.getDeviceID(app);
        String pushToken = "";
        if (app.getSettings().getPushToken() != null)
            pushToken = app.getSettings().getPushToken();

        app.getSettings().setDeviceId(deviceId);
        app.getSettings().setPushToken(pushToken);

        String otpKey;

        if (app.getSettings().getUserType() == app.getSettings().getGuestUserType()) {
            otpKey = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAz8I806BWHtFsZmkel17tBK+sUSsbB+ql\nIqYfmAKPZ4Muq/AjOXdZWiIW4YNvSlmvGrA7Pwl+v3WtEnUQ/TSoY/r2czHTcGTtwSzjw4d5Humt\nNbROdbI7zJ90QG8tMJDIBNd/0KI6UKO3zEeuIvO4LnDU3ggDpQI71/g8mELssFY4u17rhROw4ntw\nr3Nm1x3Wm4cthr+mXPEaU8OC9Ryk0Miryg+kxwwl+vURDm6aDxq5fYIF+PlO4bahDMuCai5GPnOe\nhHYv8MjN1L6BXV+d4CV69sBN501gocUQEm/uy8MViE+DkP9rsy1d6CaRJHHCRm9igPgF/d50lGLG\naWBnSvPAPCB1bdoTNjnSsHWo6Iq0aGmJfHDrtKo+u/Muke0AcC6wMqk5CUEk+xet3EYpTHQ4jfvc\nxMecG5Y/XecNRIERr3CpBUGMSIiaTSTrkjB9KwQiEuXYVLiSR+Uf8u/umw/KAfDXYZWGByF8pQYV\nF9/wZSjp7DltcvldYhmOYETLDbG9gUEBHgxzvdUJmDcH9O2xjWAS8nvYhcLIdQI6ejHaNvWzddca\nUbGtA5HLXyuuuApYdDo+Bu1uTJlc4/W/wNGku7XpP2hZ9JrXVb7KfJ8vSrs9pj1PkKB+Qv6/sX5d\nqqGrUsTKLnktkJwLLlSHDLUcH5d8IN0oHR/4tdNHIwkCAwEAAQ==\n";
        } else {
            // Keys are generated and read once; if no public key comes back, generation and
            // reading are tried one more time before the key is stored in settings.
            app.getKeyManager().generateKeys(deviceId);

            otpKey = app.getKeyManager().getPublicKey();
            if (otpKey == null) {
                app.getKeyManager().generateKeys(deviceId);
                otpKey = app.getKeyManager().getPublicKey();
            }
            app.getSettings().setPublicKey(otpKey);

        }

        DeviceRegister deviceRegister = new DeviceRegister();
        deviceRegister.setDeviceId(deviceId);
        deviceRegister.setPushToken(pushToken);
        deviceRegister.setPublicKey(otpKey);
        deviceRegister.setDeviceName(Build.MODEL);
        deviceRegister.setJpDeviceId(MyDevice.getLcDeviceID(app));
        deviceRegister.setPlatform("Android");

        // The URL puts the user type between the register URL and the register path from settings.
        String url = app.getSettings().getDeviceRegisterUrl() + app.getSettings().getUserType() + app.getSettings().getDeviceRegisterPath();
        String token = DeviceInfo.getAuthToken(ActCommon.this);

        app.getApiClient(ActCommon.this).put(deviceRegister, url, token,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        if (responseCode == 200) {
                            Gson mapper = new Gson();
                            IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);

                            if (ResponseCode.success.isSuccess(responseObject.getResponseCode())) {
                                callback.onComplete();
                            } else {
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.err_device_register),
                                            error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error),
                                            getString(R.string.err_device_register), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            showError(getString(R.string.err_device_register),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));

                        }
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * Creates an AES key under keyName in the Android Keystore for CBC encryption and decryption
     * with PKCS7 padding, and it needs user authentication before each use. From Android N,
     * whether new biometric enrolment invalidates it follows isRevalid. Every checked failure is
     * rethrown as RuntimeException; the loaded KeyStore is returned for the caller to read the key
     * from.
     */
    @TargetApi(23)
    public KeyStore createKeyStoreKey(String keyName, boolean isRevalid) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            // An AndroidKeyStore instance must be loaded, with a null parameter, before it can be
            // used.
            keyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                KeyGenParameterSpecHelper.setInvalidatedByBiometricEnrollment(builder, isRevalid);
            }

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
            return keyStore;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }

    }

    /**
     * @param directory The directory the compressed image is written to
     * @param imagePath The image path to be compressed, must be a local path
     * @return The compressed image path if it succeeds, or the original image path if it fails.
     */
    public String compressImage(File directory, String imagePath) {
        // Decodes the file at the URI's path with inSampleSize 2, so each side is halved. It caps
        // the longest side at 1000 px through scaleBitmap and writes a quality-100 JPEG named by
        // the current time in milliseconds into the directory. For example, a 4000x3000 photo
        // decodes at 2000x1500 and is written at 1000x750.
        Bitmap bmp = null, scaledBitmap = null;
        File file;

        try {
            Uri bmpUri = Uri.parse(imagePath);

            File file1 = new File(bmpUri.getPath());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            try (FileInputStream in = new FileInputStream(file1)) {
                // decodeStream returns null for data it cannot decode; scaleBitmap then throws,
                // and the catch below returns the original path.
                bmp = BitmapFactory.decodeStream(in, null, options);
            }
            scaledBitmap = scaleBitmap(bmp);

            String[] imgArray = imagePath.split("/");

            Date currentDate = new Date();
            file = new File(directory, String.valueOf(currentDate.getTime()) + ".jpg");

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure before writing returns the input path unchanged, as the doc comment
            // promises.
            return imagePath;
        }

        try (FileOutputStream out = new FileOutputStream(file)) {
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // Both bitmaps are recycled after the write so their pixel memory is released.
            bmp.recycle();
            scaledBitmap.recycle();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return imagePath;
        }
    }

    /**
     * Caps the longest side at 1000 px and keeps the aspect ratio, truncating the other side. A
     * square goes through the width branch. 2000x1500 becomes 1000x750, 1500x4000 becomes
     * 375x1000, and 800x600 keeps its size. Scaling uses no filtering.
     */
    public Bitmap scaleBitmap(Bitmap bitmap) {
        int outWidth;
        int outHeight;
        int inWidth = bitmap.getWidth();
        int inHeight = bitmap.getHeight();
        if (inWidth >= inHeight && inWidth > 1000) {
            outWidth = 1000;
            outHeight = (int) (outWidth / ((double) inWidth / (double) inHeight));
        } else if (inHeight >= inWidth && inHeight > 1000) {
            outHeight = 1000;
            outWidth = (int) (outHeight / ((double) inHeight / (double) inWidth));
        } else {
            outWidth = inWidth;
            outHeight = inHeight;
        }
        return Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, false);
    }

    /**
     * Rotates by the image's EXIF orientation of 90, 180 or 270 degrees. Any other orientation
     * value, mirrored ones included, means no rotation. If the EXIF data cannot be read, the
     * bitmap is returned as it is.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, File imageFile) {
        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotationAngle = 270;

            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            return bitmap;
        }
    }

    /**
     * Sets up the action bar
     *
     * @param title Title of the action bar
     * @param left  icon of the action bar
     * @param right icon of the action bar
     */
    public void setupActionBar(String title, int left, boolean hasLeftIcon, int right, boolean hasRightIcon) {
        // Replaces the support action bar's content with the custom_actionbar layout: default
        // home, up and title display are turned off and keyboard hiding is wired into the new
        // view. The activity must have a support action bar, and title must not be null.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        hideKeyboardPopupOnStartingUI(mCustomView);
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        ImageView storeNoOfPrint = (ImageView) mCustomView.findViewById(R.id.ivActionBarLeft);
        TextView title_txt = (TextView) mCustomView.findViewById(R.id.txtTitle);
        ImageView actionBarImage = (ImageView) mCustomView.findViewById(R.id.ivActionBarRight);

        actionBar.setCustomView(mCustomView, lp);

        // The custom view's parent Toolbar exists only after setCustomView; zeroing its content
        // insets lets the custom view span the full width.
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        title_txt.setText(title);

        // The right icon is shown only when hasRightIcon is true; otherwise it is INVISIBLE and
        // keeps its space.
        if (hasRightIcon) {
            actionBarImage.setVisibility(View.VISIBLE);
            actionBarImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, right));
        } else {
            if (title.isEmpty() || title.equalsIgnoreCase("Error") || title.equalsIgnoreCase("Success")
                    ) {
                actionBarImage.setVisibility(View.INVISIBLE);
            } else {
                actionBarImage.setVisibility(View.INVISIBLE);
            }
        }

        // The titlepay drawable as left icon is hidden; any other left drawable is shown. Without
        // a left icon the view is hidden, and titles that are empty, "Error" or "Success" (in any
        // case) are also blanked.
        if (hasLeftIcon) { //If the left image is an app logo
            if (left == R.drawable.titlepay) {
                storeNoOfPrint.setVisibility(View.INVISIBLE);

            } else {
                storeNoOfPrint.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, left));
                storeNoOfPrint.setVisibility(View.VISIBLE);
            }
        } else {
            if (title.isEmpty() || title.equalsIgnoreCase("Error") || title.equalsIgnoreCase("Success")
                    ) {
                title_txt.setText("");
                storeNoOfPrint.setVisibility(View.INVISIBLE);
            } else {
                storeNoOfPrint.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Starts the loader and queues the transaction PDF with DownloadManager, authorised by a
     * Bearer header. The file is saved in the root of this app's external files directory as
     * ipay_<id>.pdf, the path sharePdf later reads. The returned id identifies the download in
     * DownloadManager; the loader is not stopped here.
     */
    public long downloadTransactionPdf(DownloadLoader dialogFragment, String transactionId) {
        dialogFragment.startLoading();
        String url = app.getSettings().getTransactionPdfUrl(transactionId);
        String token = DeviceInfo.getAuthToken(ActCommon.this);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("iPay Transaction")// Title of the Download Notification
                .setDescription("Transaction Details")// Description of the Download Notification
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)// Visibility of the download Notification
                .setAllowedOverMetered(true)// Set if download is allowed on Mobile network
                .setDestinationInExternalFilesDir(getApplicationContext(), null, "ipay_" + transactionId + ".pdf")

                .setMimeType("application/pdf")
                .addRequestHeader("Authorization", "Bearer " + token);

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        return downloadManager.enqueue(request);
    }

    /**
     * Posts to the customer URL with the username appended. A success stores the customer id and
     * continues with fetchMerchantRange, which opens home for guest users; loginAsGuest is the
     * caller here.
     */
    protected void fetchCustomer(String userName) {
        String url = app.getSettings().getCustomerUrl() + userName;
        String token = DeviceInfo.getAuthToken(ActCommon.this);

        showProgress(true);
        app.getApiClient(ActCommon.this).post(null, url,
                token, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        if (responseCode == 200) {
                            Gson mapper = new Gson();
                            IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);

                            if (ResponseCode.success.isSuccess(responseObject.getResponseCode())) {
                                Customer customer = mapper.fromJson(responseObject.getResponseObject().toString(), Customer.class);
                                app.getSettings().setCustomerId(customer.getCustomerId());
                                showProgress(false);
                                fetchMerchantRange();
                            } else {
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error),
                                            error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error),
                                            getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                        showProgress(false);
                    }
                });
    }

    /**
     * Same two-button layout as the web-payment dialog, without a title bar. View acts only for
     * BILL_SPLIT, opening the notification list and dismissing, and Close dismisses.
     */
    public void showFenroTecDialog(Object object, String title, String message, NotificationType notificationType) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button dialogButton = (Button) dialog.findViewById(R.id.btnOk);
        Button dialogButtonDismiss = (Button) dialog.findViewById(R.id.btnCancel);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvmessage = (TextView) dialog.findViewById(R.id.tvmessage);
        tvTitle.setText(title);
        tvmessage.setText(message);

        dialogButton.setText(getString(R.string.view));
        dialogButtonDismiss.setText(getString(R.string.close));

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notificationType == NotificationType.BILL_SPLIT) {
                    Intent intent = new Intent(ActCommon.this, ActNotification.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        dialogButtonDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Only an Active session is checked. In the foreground the PIN or fingerprint is asked for at
     * once. In the background the state becomes SessionOut, which makes showErrorIfSessionActive
     * show nothing.
     */
    @Override
    public void onSessionCheck() {
        if (app.getSettings().getSessionState().equals(SessionState.Active.name())) {
            if (isAppInForeground()) {
                requireReauthentication();
            } else {
                app.getSettings().setSessionState(SessionState.SessionOut.name());
            }
        }
    }

    /**
     * Returns an integrity token through the callback. With no stored token time, or one older
     * than 24 hours, the callback waits for a fresh Play Integrity token and stores it. Otherwise
     * it is called at once with the cached token wrapped in an IntegrityTokenResponse. A stored
     * time that cannot be read counts as 0, meaning none.
     */
    public void verifyPlayIntegrity(final IntegrityCallback callback, PlayIntegrityRef integrityRef) {

        long now = System.currentTimeMillis();
        long token_created_date = 0;
        try {
            token_created_date = app.getSettings().getIntegrityTokenTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The server-issued nonce reference is appended to a fixed prefix so each request carries
        // its own nonce.
        String nonce = "iPay_CAM_CUS_Play_Integrity : " + integrityRef.getNonceRefNo();

        Task<IntegrityTokenResponse> integrityTokenResponse = IntegrityManagerFactory.create(getApplicationContext()).requestIntegrityToken(
                IntegrityTokenRequest
                        .builder()
                        .setNonce(nonce)
                        .setCloudProjectNumber(Long.parseLong("000000000000"))
                        .build());

        if(token_created_date != 0){
            // Example: a token stored 10 hours ago gives a diff of 36,000,000 ms, which is under
            // 86,400,000, so the cached token is used.
            long diff = now - token_created_date;
            if(diff > 86400000 ){ //* if the gap is larger than 24 hours
                // Listeners registered with the activity are removed when it stops, so the
                // callback does not run into a stopped screen.
                integrityTokenResponse.addOnSuccessListener(this, new OnSuccessListener<IntegrityTokenResponse>() {
                    @Override
                    public void onSuccess(IntegrityTokenResponse integrityTokenResponse) {
                        app.getSettings().setIntegrityToken(integrityTokenResponse.token());

                        callback.onSuccess(integrityTokenResponse);
                    }
                });

                integrityTokenResponse.addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onError(e.getMessage());
                    }
                });
            }else {
                callback.onSuccess(new IntegrityTokenResponse() {
                    @Override
                    public String token() {
                        return app.getSettings().getIntegrityToken();
                    }
                });
            }
        }else{
            integrityTokenResponse.addOnSuccessListener(this, new OnSuccessListener<IntegrityTokenResponse>() {
                @Override
                public void onSuccess(IntegrityTokenResponse integrityTokenResponse) {
                    app.getSettings().setIntegrityToken(integrityTokenResponse.token());

                    callback.onSuccess(integrityTokenResponse);
                }
            });

            integrityTokenResponse.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    callback.onError(e.getMessage());
                }
            });
        }
    }


    /**
     * View opens the ad and records in settings that it was opened; Dismiss closes the dialog.
     */
    public void showIAdDialog(IAdNotification data, String title, String message) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(
                androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button dialogButton = (Button) dialog.findViewById(R.id.btnOk);
        Button dialogButtonDismiss = (Button) dialog.findViewById(R.id.btnCancel);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvmessage = (TextView) dialog.findViewById(R.id.tvmessage);
        tvTitle.setText(title);
        tvmessage.setText(message);

        dialogButton.setText(getString(R.string.view));
        dialogButtonDismiss.setText(getString(R.string.dismiss));

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openIAd(data.getAdId());
                app.getSettings().markIAdOpened();
            }
        });

        dialogButtonDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns null when the key is missing or its value is blank; otherwise the value is returned
     * untrimmed, so "  " gives null and " a " gives " a ".
     */
    public String getStringExtraSafe(Intent intentFrom, String key) {

        if (intentFrom.hasExtra(key) && !isBlank(intentFrom.getStringExtra(key))) {
            return intentFrom.getStringExtra(key);
        }

        return null;
    }

    /**
     * Used by the device-logout callback and by logout bundles.
     */
    public void showLogoutPopup() {
        startActivity(new Intent(ActCommon.this, ActNotificationLogoutPopup.class));
    }

    /**
     * Set height as required for a listview inside a scrollview
     */
    public void setListViewHeight(ListView listView) {
        // Adds up every item's height, each measured with unspecified specs from a fresh view,
        // plus one divider between each pair. Three 100 px items with 2 px dividers give 300 + 4 =
        // 304 px. A list without an adapter is left unchanged.
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int height = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            height += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Makes the stored language the JVM default and updates the base context's resources with it.
     * With reload the activity is recreated so its views are rebuilt with the new strings;
     * onCreate calls it without reload.
     */
    public void applyLocale(boolean reload) {
        String sysLanguage = app.getSettings().getLanguage();
        currentLocale = new Locale(sysLanguage);
        Locale.setDefault(currentLocale);
        Configuration config = new Configuration();
        config.locale = currentLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        if (reload) {
            recreate();
        }
    }

    /**
     * The parameters come top-first, but setMargins takes left, top, right, bottom; they are
     * reordered here. The view must sit in a RelativeLayout, or the cast throws. The params object
     * is changed in place and returned.
     */
    public RelativeLayout.LayoutParams setMargins(View v, int t, int l, int r, int b) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
        p.setMargins(l, t, r, b);
        return p;
    }

    /**
     * Sends the language with the auth token, or with the no-login token when no auth token
     * exists; the reply is only logged.
     */
    protected void updateFavouriteLanguage(String language) {
        ChangeLanguageRequest changeLanguageRequest = new ChangeLanguageRequest();
        changeLanguageRequest.setLanguage(language);

        String url = app.getSettings().getChangeLanguageUrl();
        String token = DeviceInfo.getAuthToken(ActCommon.this);
        if (token == null)
            token = app.getSettings().getNoLoginToken();

        app.getApiClient(ActCommon.this).get(changeLanguageRequest, url,
                token, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        Log.e("TAG", "Changed favourite language " + result);
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * First step of the post-login flow. It stores the customer id and the account-recovery flag,
     * starts refreshCustomerStatus after a self-unlock, and then routes by status. In the normal
     * path, status A goes by KYC status: null is "existing", P is "new", R is "reject", and
     * anything else saves the device id and calls checkNewDevice. Status P marks the session
     * Inactive and shows the locked page with code 1010. Any other status marks it Inactive and
     * blocks the user.
     */
    protected void checkLockStatus(final String userName, final boolean isSdkModify) {
        String url = app.getSettings().getLockStatusUrl(userName);
        String accessToken = app.getSettings().getNoLoginToken();

        showProgress(true);
        app.getApiClient(ActCommon.this).post(null, url,
                accessToken, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        Log.e("ipay", result + " -- checkLockStatus " + responseCode);
                        showProgress(false);
                        if (responseCode == 200) {
                            Gson mapper = new Gson();
                            IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);

                            if (ResponseCode.success.isSuccess(responseObject.getResponseCode())) {
                                Customer customer = mapper.fromJson(responseObject.getResponseObject().toString(), Customer.class);
                                app.getSettings().setCustomerId(customer.getCustomerId());
                                accountRecoveryEnabled = customer.getAccountRecoveryEnabled();

                                if (Objects.equals(customer.getIsAfterSelfUnlock(), "Y"))
                                    refreshCustomerStatus();

                                if (!isSdkModify) {
                                    if (customer.getStatus().equalsIgnoreCase("A")) {
                                        if (customer.getKycStatus() == null) {
                                            Intent intent = new Intent(ActCommon.this, ActRegisterKyc.class);
                                            intent.putExtra("username", userName);
                                            intent.putExtra("userstatus", "existing");
                                            startActivity(intent);
                                        } else {
                                            if (customer.getKycStatus().equalsIgnoreCase("P")) {
                                                Intent intent = new Intent(ActCommon.this, ActRegisterKyc.class);
                                                intent.putExtra("username", userName);
                                                intent.putExtra("userstatus", "new");
                                                startActivity(intent);
                                            } else if (customer.getKycStatus().equalsIgnoreCase("R")) {
                                                Intent intent = new Intent(ActCommon.this, ActRegisterKyc.class);
                                                intent.putExtra("username", userName);
                                                intent.putExtra("userstatus", "reject");
                                                startActivity(intent);
                                            } else {
                                                String deviceId = MyDevice.getDeviceID(app);
                                                app.getSettings().setDeviceId(deviceId);
                                                checkNewDevice();
                                            }
                                        }
                                    } else if (customer.getStatus().equalsIgnoreCase("P")) { //Account locked state
                                        app.getSettings().setSessionState(SessionState.Inactive.name());
                                        showErrorIfSessionActive(getString(R.string.error),
                                                getString(R.string.err_acc_locked_enter_verify_code), DialogType.ERROR, 1010, getString(R.string.close));
                                    } else {
                                        app.getSettings().setSessionState(SessionState.Inactive.name());
                                        blockUser(userName);
                                    }
                                } else {
                                    if (customer.getStatus().equalsIgnoreCase("P")) { //Account locked state
                                        app.getSettings().setSessionState(SessionState.Inactive.name());
                                        showErrorIfSessionActive(getString(R.string.error),
                                                getString(R.string.err_acc_locked_enter_verify_code), DialogType.ERROR, 1010, getString(R.string.close));
                                    } else {
                                        blockUser(userName);
                                    }
                                }
                            } else {
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error),
                                            error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error),
                                            getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));

                        }
                    }
                });
    }

    /**
     * Marks the session Inactive, then asks for the PIN, or for a fingerprint when no PIN is
     * enabled, with code 905; cancelling that screen finishes this activity in onActivityResult.
     * With neither enabled, only the state changes.
     */
    public void requireReauthentication() {
        app.getSettings().setSessionState(SessionState.Inactive.name());
        Intent intent;
        if (app.getSettings().isPinEnabled()) {
            intent = new Intent(ActCommon.this, ActPin.class);
            intent.putExtra("hide_back", true);
            intent.putExtra("security_type", 905);
            startActivityForResult(intent, 905);
        } else if (app.getSettings().isFingerprintEnabled()) {
            intent = new Intent(ActCommon.this, ActFingerPrint.class);
            intent.putExtra("hide_back", true);
            intent.putExtra("security_type", 905);
            startActivityForResult(intent, 905);
        }
    }

    /**
     * Moves to the start screen at once, then sends the logout PUT with no bearer and the current
     * auth token in the refresh_token field. Whatever the response, the stored account is removed
     * and the login data is cleared.
     */
    public void logout() {
        String url = app.getSettings().getLogoutUrl();
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest();
        refreshTokenRequest.setRefresh_token(DeviceInfo.getAuthToken(getApplicationContext()));
        openStartScreen();

        app.getApiClient(ActCommon.this).put(refreshTokenRequest, url, "",
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        if (DeviceInfo.getAccount(getApplicationContext()) != null) {
                            app.getAccountManager(getApplicationContext()).removeAccount(DeviceInfo.getAccount(getApplicationContext()), null, null);
                        }
                        app.getSettings().clearLoginData();
                    }
                }, RequestPriority.LOGOUT_REQUEST);
    }

    /**
     * Unlike logout, it waits for the server's reply before leaving. It then marks the session
     * Inactive, removes the account, sets the try-me state by user type, clears login data and
     * opens the main screen. The user type is checked before clearLoginData is called.
     */
    public void logoutSession() {
        String url = app.getSettings().getLogoutUrl();
        RefreshTokenRequest refreshTokenRequest = new RefreshTokenRequest();
        refreshTokenRequest.setRefresh_token(DeviceInfo.getAuthToken(getApplicationContext()));

        app.getApiClient(ActCommon.this).put(refreshTokenRequest, url, "",
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {

                        app.getSettings().setSessionState(SessionState.Inactive.name());

                        if (DeviceInfo.getAccount(getApplicationContext()) != null) {
                            app.getAccountManager(getApplicationContext()).removeAccount(DeviceInfo.getAccount(getApplicationContext()), null, null);
                        }
                        if (app.getSettings().getUserType() != app.getSettings().getGuestUserType()) {
                            app.getSettings().setTryMeState("try_me_not");
                        } else {
                            app.getSettings().setTryMeState("try_me_log_out");
                        }
                        app.getSettings().clearLoginData();

                        openMainScreen();
                    }
                }, RequestPriority.LOGOUT_REQUEST);
    }

    /**
     * PUTs to the device-invalidate URL; a success is only logged, and failures show the usual
     * error pages.
     */
    public void invalidateDevice(){
        String url = app.getSettings().getDeviceInvalidateUrl();
        String token = DeviceInfo.getAuthToken(ActCommon.this);

        showProgress(true);
        app.getApiClient(ActCommon.this).put(null, url,
                token, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        showProgress(false);
                        if (responseCode == 200) {
                            Gson mapper = new Gson();
                            IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);


                            if (ResponseCode.success.isSuccess(responseObject.getResponseCode())) {
                                Log.d("deviceInvalidate", "onRequestComplete:deviceInvalidate ");
                            } else {
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error),
                                            error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error),
                                            getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));

                        }
                        showProgress(false);
                    }
                }, RequestPriority.NORMAL);


    }

    /**
     * Reads the reply as an array envelope and stores its JSON text as the utility list in
     * settings, then calls the callback with null. A parse failure re-reads the body as an error
     * envelope. The callback runs inside the try, so an exception it throws is treated as an error
     * response.
     */
    public void fetchAndSaveUtilityList(ApiCallback callback) {
        String url = app.getSettings().getUtilityListUrl(app.getSettings().getUserType());
        showProgress(true);
        app.getApiClient(ActCommon.this).post(null, url,
                DeviceInfo.getAuthToken(ActCommon.this), new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        showProgress(false);
                        if (responseCode == 200) {
                            Gson mapper = new Gson();
                            try {
                                IpayResponseArray responseArray = mapper.fromJson(result, IpayResponseArray.class);
                                new ArrayList<>();

                                String utilityListString = responseArray.getResponseObject().toString();
                                app.getSettings().setUtilityList(utilityListString);
                                callback.onResponse(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                                IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);
                                IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error),
                                            error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error),
                                            getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                });
    }

    /**
     * Routes the results of screens started for result from this activity; result codes 301 and
     * 302 come from those screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 opens the main screen on OK, and the connection page's 504 finishes this activity
        // on OK.
        if (requestCode == requestCodeMainScreen) {
            if (resultCode == RESULT_OK) {
                openMainScreen();
            }
        } else if (requestCode == 504) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == notLoggedInCode) {
            if (resultCode == RESULT_OK) {
                openMainScreen();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 7) {
            if (resultCode == 301) {
                loginRequired = true;
                logout();
            } else if (resultCode == 302) {
                loginRequired = false;
                logout();
            }
        } else if (requestCode == 8) {
            if (resultCode == 301) {
                callSupport();
            }
        } else if (requestCode == 6) {
            if (resultCode == 301) {
                loginRequired = true;
                logout();
            } else if (resultCode == 302) {
                loginRequired = false;
                logout();
            }
        }else if (requestCode == requestCodeAccounts) {
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(ActCommon.this, ActAccounts.class);
                startActivity(i);
            }
        }else if (requestCode == 905){
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }else if (requestCode == 100) {
            if (resultCode == RESULT_OK){
                app.getSettings().setLastUsername(app.getSettings().getUsername());
                refreshNoLoginToken(new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        checkLockStatus(app.getSettings().getUsername(), false);
                    }
                });
            }
        }
    }

    /**
     * Fetch a new non-login token
     */
    public void refreshNoLoginToken(final ResponseListener callback) {
        // PUTs an empty body with no bearer to get a new no-login token and stores it. The
        // callback receives (null, 0) only on success; any failure shows the generic error, and
        // the chain that was waiting on it stops.
        final String url = app.getSettings().getNoLoginTokenUrl();

        showProgress(true);
        app.getApiClient(ActCommon.this).put(new Object(), url, "",
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        showProgress(false);
                        if (responseCode == 200) {
                            try {
                                Gson jsonMapper = new Gson();
                                IsNoLoginTokenSuccess noLoginTokenSuccess = jsonMapper.fromJson(result, IsNoLoginTokenSuccess.class);
                                app.getSettings().setNoLoginToken(noLoginTokenSuccess.getAccess_token());
                                callback.onRequestComplete(null, 0);
                            } catch (Exception e) {
                                showError(getString(R.string.error),
                                        getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }, RequestPriority.NO_TOKEN);
    }

    /**
     * Stores the nearby-merchant search range on success; failures are silent. For guest user
     * types it then goes to home or to a pending notification whatever the outcome, while other
     * user types are not navigated from here.
     */
    public void fetchMerchantRange() {
        final String url = app.getSettings().getMerchantRangeUrl(app.getSettings().getUserType());
        String token = DeviceInfo.getAuthToken(ActCommon.this);

        showProgress(true);
        app.getApiClient(ActCommon.this).post(null, url, token,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        showProgress(false);
                        if (responseCode == 200) {
                            Gson jsonMapper = new Gson();
                            IpayResponseObject responseObject = jsonMapper.fromJson(result, IpayResponseObject.class);
                            if (responseObject != null && ResponseCode.success.isSuccess(responseObject.getResponseCode())) {
                                NearbyMerchantRange range = jsonMapper.fromJson(responseObject.getResponseObject().toString(), NearbyMerchantRange.class);
                                app.getSettings().setMerchantSearchRangeMin(range.getMerrchantSearchRangeMin());
                                app.getSettings().setMerchantSearchRangeMax(range.getMerrchantSearchRangeMax());
                            }
                        }
                        if (app.getSettings().getUserType() == app.getSettings().getGuestUserType())
                            openHomeOrPending();
                    }
                });
    }
    /**
     * OK runs logoutSession, which opens the main screen once the server replies; Cancel closes
     * the dialog.
     */
    public void showLogoutConfirm() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(
                androidx.core.content.ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button dialogButton = (Button) dialog.findViewById(R.id.btnOk);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutSession();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shares the PDF that downloadTransactionPdf saved, from the same path. A missing file only
     * shows a toast. The FileProvider authority is the package name plus ".provider", which has to
     * match a provider declared by the app.
     */
    public void sharePdf(String tranId){
        String path =  getExternalFilesDir(null) + File.separator + "ipay_" + tranId + ".pdf";
        Log.e("PATH", path);
        File shareFile = new File(path);
        Uri photoURI;
        if (!shareFile.exists()) {
            Toast.makeText(this, "File doesn't exists", Toast.LENGTH_LONG).show();
            return;
        }
        photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", shareFile);
        Intent target = new Intent(Intent.ACTION_SEND);
        target.setType("application/pdf");
        target.putExtra(Intent.EXTRA_STREAM, photoURI);
        Intent intent = Intent.createChooser(target, "Share the file ...");
        startActivity(intent);
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5, and 10 dp at 2.625 gives 26.75, so 26.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) ((float) dp * density + 0.5f);
    }

    /**
     * Trimmed text; unlike isEmptyEditText it does not check getText for null.
     */
    public String getEditTextValue(EditText editText) {
        return editText.getText().toString().trim();
    }

    public String getTextViewValue(TextView textView) {
        return textView.getText().toString().trim();
    }

    /**
     * Lets notification code on other threads open an ad on the UI thread.
     */
    public void openIAdOnUiThread(final int adId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openIAd(adId);
            }
        });
    }

    /**
     * The situation extra is added only when it is non-null; blockUser passes
     * "user_account_blocked".
     */
    public void openContactMethod(String situation) {
        Intent intent = new Intent(ActCommon.this, ActSelectContactMethod.class);
        if (situation != null)
            intent.putExtra("situation", situation);
        startActivity(intent);
    }

    /**
     * Suppresses the page only in SessionOut; Active, Active_BG and Inactive all show it. After
     * onSessionCheck marks a background session out, a late connection error shows nothing.
     */
    public void showErrorIfSessionActive(String title, String message, DialogType dialogType, int requestCode, String btn) {
        if (!(app.getSettings().getSessionState().equals(SessionState.SessionOut.name()))) {
            showResultPage(title, message, requestCode, dialogType, btn);
        }
    }

    /**
     * loginRequired is set by onActivityResult before logout calls this.
     */
    public void openStartScreen() {
        if (loginRequired) {
            openLogin();
        } else {
            openIntroduceCode();
        }
    }

    /**
     * Reads the body as an error envelope and shows it: code 504 as a connection problem, else the
     * server's message, or the generic server error when it has none or can't be read.
     */
    public void showServerError(JsonMapper mapper, String response) {
        // Any runtime failure while reading the envelope, such as unparseable JSON or a missing
        // inner object, falls back to the generic server error.
        try {
            IpayResponseObject object = mapper.fromJson(response, IpayResponseObject.class);
            IpayError error = mapper.fromJson(object.getResponseObject().toString(), IpayError.class);
            // Comparing from the literal side lets a null error code fall through to the message
            // checks instead of throwing.
            if ("504".equalsIgnoreCase(error.getErrorCode())) {
                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
            } else if (error.getErrorMessage() != null) {
                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
            } else {
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        } catch (RuntimeException e) {
            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
        }
    }

    /**
     * Passes request code 0, so error pages open without a result, and unlike
     * showErrorIfSessionActive it shows them whatever the session state.
     */
    public void showError(String title, String message, DialogType dialogType, String btn) {
        showResultPage(title, message, 0, dialogType, btn);
    }

    /**
     * Looks up the spinner views in the current layout and does nothing, leaving the count
     * unchanged, when the layout has no progress_spin. For example, two requests that start
     * together raise the count to 2, the first hide lowers it to 1 and the spinner stays, and the
     * second resets it to 0 and hides it. Extra hides at 0 keep it at 0.
     */
    public void showProgress(boolean isVisible) {
        Log.e("SP", isVisible ? "T" : "F");
        // progressBarHolder must exist whenever progress_spin does, because only the wheel is
        // checked for null.
        RelativeLayout progressLayout = (RelativeLayout) findViewById(R.id.progressBarHolder);
        ProgressWheel progressWheel = (ProgressWheel) findViewById(R.id.progress_spin);

        if (progressWheel != null) {
            if (isVisible) { //show
                progressCount++;
                progressWheel.spin();
                progressLayout.setVisibility(View.VISIBLE);
                progressWheel.setVisibility(View.VISIBLE);
            } else { //hide
                if (progressCount > 1) { //don't hide if two (or more than two) progress visible
                    progressCount--;
                } else {
                    progressCount = 0;
                    progressWheel.stopSpinning();
                    progressLayout.setVisibility(View.GONE);
                    progressWheel.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event resets the application's session timer.
        app.resetSessionTimer();
    }

    /**
     * A message dialog whose image is hidden when icon is false and otherwise shows the given
     * drawable resource; OK dismisses it.
     */
    public void showNotificationDialog(String title, String message, boolean icon, int drawable) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(
                androidx.core.content.ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.notification_dialog);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvmessage = (TextView) dialog.findViewById(R.id.tvmessage);
        Button okBtn = (Button) dialog.findViewById(R.id.dialogButtonOK);
        Button diBtn = (Button) dialog.findViewById(R.id.dialogButtonCancel);

        tvTitle.setText(title);
        tvmessage.setText(message);

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        if (!icon) {
            image.setVisibility(View.GONE);
        } else {
            image.setImageResource(drawable);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        diBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialog.show();
    }

    /**
     * Returns this app's external Pictures directory for images and its Documents directory
     * otherwise. The File is turned into its path by string concatenation.
     */
    public String getStorageDirectory(boolean isImage) {
        String dPath = "";

        final File myDir;
        if (isImage)
            dPath = Environment.DIRECTORY_PICTURES;
        else
            dPath = Environment.DIRECTORY_DOCUMENTS;
        myDir = new File(getExternalFilesDir(dPath) + "");

        return myDir.getAbsolutePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // app must be set before the notification bundle below is handled, since
        // handleNotificationBundle reads settings through it.
        app = (IPayApplication) getApplication();
        messageService = new FirebaseMessageService();
        messageService.setNotificationRouter(this);
        messageService.setNotificationActions(this);
        registerCustomer = new RegisterCustomerPojo();
        // Each new activity resets the shared spinner count, so counts from earlier screens do not
        // keep its spinner visible.
        progressCount = 0;

        // Opened from a push notification
        Bundle extras = getIntent().getExtras();
        // Launches from a push notification carry a "data" extra; only those are routed to
        // handleNotificationBundle.
        if (extras != null && extras.containsKey("data")) {

            handleNotificationBundle(extras);
        }

        applyLocale(false);
        // Registers this as the application's current activity and starts the session timer.
        app.setCurrentActivity(this);
        app.startSessionTimer();

        // Fetches the Firebase instance token asynchronously and stores it as the push token that
        // registerDevice later sends; the listener is tied to this activity.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(ActCommon.this, new OnSuccessListener<com.google.firebase.iid.InstanceIdResult>() {
                    @Override
                    public void onSuccess(com.google.firebase.iid.InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        Log.e("newToken", "Push token refreshed");
                        app.getSettings().setPushToken(newToken);

                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only an Active session records the pause, moving to Active_BG with the current time in
        // milliseconds stored as a string.
        if (app.getSettings().getSessionState().equals(SessionState.Active.name())) { // only check for sessionState when app is active.
            Calendar calendar = Calendar.getInstance();
            Date currentTime = calendar.getTime();
            long storeTime = currentTime.getTime();
            app.getSettings().setSessionState(SessionState.Active_BG.name()); //*set to Active_BG while app goes background and starts checking time
            app.getSettings().setPauseTime(String.valueOf(storeTime));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Only a session paused by onPause is handled: it returns to Active, and the time away
        // decides whether the PIN or fingerprint is needed again.
        if (app.getSettings().getSessionState().equals(SessionState.Active_BG.name())) {
            app.getSettings().setSessionState(SessionState.Active.name());
            if (app.getSettings().getPauseTime() != null) {
                Calendar calendar = Calendar.getInstance();
                Date currentTime = calendar.getTime();
                long timeToResume = currentTime.getTime();

                // Integer division gives whole seconds: 90,000 ms away is 90 s and asks for
                // re-authentication, while 60,999 ms is 60 s and does not, because the test is
                // strictly greater than 60.
                long elapsedSeconds = (timeToResume - Long.parseLong(app.getSettings().getPauseTime())) / 1000;
                if (elapsedSeconds > 60) { //reauthenticate (session timeout) when more than 60 seconds passed in background
                    requireReauthentication();
                }
            }
        }
    }

}
