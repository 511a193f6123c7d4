/*
 * Shows the customer's payment QR code for one of their verified bank accounts and lets them share
 * it as an image. onCreate hides the QR, account and share areas, then starts two requests: one
 * loads the accounts and one loads the customer's name. The accounts callback fills three parallel
 * lists, fetches the QR for the default account, and builds a spinner whose selection fetches the
 * QR again. A fetched image is decoded into qrImage and the hidden areas are shown. When the
 * server does not mark the QR as new, control passes to ActQR instead. Sharing first checks
 * storage permission; a missing permission is requested with code 1001, and a grant resumes the
 * share in onRequestPermissionsResult.
 */
package kh.ipay.mobile.ui.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.ResponseCode;

import f9.ImageShare;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ResponseListener;

public class ActKHQR extends ActCommon {
    /**
     * Log tag for the request callbacks.
     */
    private static final String TAG = ActKHQR.class.getSimpleName();
    /**
     * Permissions requested for sharing. The read entry is media images on API 33+ and external
     * storage below that. onRequestPermissionsResult reads grant results by index, so this order
     * must match its checks.
     */
    private static String[] PERMISSIONS = {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    ImageView qrImage;
    TextView currencyText;
    TextView customerName;

    LinearLayout accountSpinnerLayout;
    LinearLayout shareLayout;
    FrameLayout qrLayout;
    Spinner accountSpinner;

    /**
     * nicknames, upids and accounts are filled together and only with verified accounts, so one
     * spinner position indexes all three.
     */
    List<String> nicknames;
    List<String> upids;

    /**
     * The upid placed in the QR URL; it is set from the default account or the spinner selection.
     */
    private String selectedUpid = null;
    private ArrayList<AssociatedBankAccount> accounts;

    /**
     * Looks up the views. The share button is shown only on API 24 and above, though onCreate
     * hides it again until a QR loads.
     */
    private void bindViews() {
        customerName = findViewById(R.id.tvUserName);
        currencyText = findViewById(R.id.tvCurrency);
        qrImage = findViewById(R.id.ivQr);
        accountSpinner = findViewById(R.id.spnAccounts);
        accountSpinnerLayout = findViewById(R.id.lytAccSpinner);
        qrLayout = findViewById(R.id.lytKHQR);
        shareLayout = findViewById(R.id.lytShareQR);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareLayout.setVisibility(View.VISIBLE);
        } else {
            shareLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_khqr);
        setupActionBar(this.getResources().getString(R.string.tab_myqr), R.drawable.back, true, 0, false);

        // bindViews must run before setupShareButton, which attaches its listener to shareLayout.
        bindViews();
        setupShareButton();
        // These areas stay hidden until fetchQrCode decodes an image.
        qrLayout.setVisibility(View.GONE);
        accountSpinnerLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);

        // The lists are created before loadAccounts, whose callback appends to them.
        upids = new ArrayList<>();
        nicknames = new ArrayList<>();

        // The two requests run independently, and each turns the progress indicator on and off by
        // itself.
        loadAccounts();
        loadCustomerName();
    }

    /**
     * Amount is always 0 and type is always C. For upid U1 and currency usd, the URL ends with
     * type=C&upid=U1&amount=0&name=<display name>&currency=usd.
     */
    private void fetchQrCode(String currency) {
        // The display name is URI-encoded, so a space in it becomes %20.
        String qrUrl = AppContext.getSettings().getQrBaseUrl() + "type=C&upid=" + selectedUpid + "&amount=0&name=" + Uri.encode(AppContext
                .getSettings().getDisplayName()) + "&currency=" + currency;
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);

        AppContext.getApiClient(this).sendRequest(null, qrUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String data, int status) {
                Log.d(TAG, "getQrCode | onRequestComplete: " + data);
                showProgress(false);

                // A non-200 status shows the placeholder image with no dialog.
                if (status == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject response = new JSONObject(data);
                        String qrCodeBase64 = response.getString("qrcode");
                        String isNewQR = response.getString("isNewQR");
                        Log.d(TAG, "getQrCode | qrcode: " + qrCodeBase64);
                        Log.d(TAG, "getQrCode | isNewQR: " + isNewQR);

                        // Only "Y", in any case, means an image to show.
                        if ("Y".equalsIgnoreCase(isNewQR)) {
                            byte[] imageAsBytes = Base64.decode(qrCodeBase64, Base64.DEFAULT);
                            Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                            // decodeByteArray returns null for bytes that are not an image, and
                            // the throw sends that case to the catch below.
                            if (bmp == null) {
                                throw new IllegalArgumentException("qrcode is not an image");
                            }
                            qrImage.setImageBitmap(bmp);

                            qrLayout.setVisibility(View.VISIBLE);
                            findViewById(R.id.qrShadow).setVisibility(View.VISIBLE);
                            accountSpinnerLayout.setVisibility(View.VISIBLE);
                            // The share button is revealed again only on API 24 and above.
                            shareLayout.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? View.GONE : View.VISIBLE);


                        } else {
                            // When isNewQR is not "Y", errorCode and errorMessage must both be
                            // present; getString throws if either is missing, which ends in the
                            // catch.
                            String errorCode = response.getString("errorCode");
                            String errorMessage = response.getString("errorMessage");

                            // ActQR receives the isNewQR value and the error code and message
                            // under these extra keys.
                            Intent intent = new Intent(ActKHQR.this, ActQR.class);
                            intent.putExtra("isNewQR", isNewQR);
                            intent.putExtra("kh.ipay.mobile.ui.profile.ERROR_CODE", errorCode);
                            intent.putExtra("kh.ipay.mobile.ui.profile.ERROR_MESSAGE", errorMessage);
                            startActivity(intent);
                        }

                    } catch (Exception e) {
                        // On any parse or decode failure the placeholder image is shown. The
                        // layouts keep their current visibility, so on first load they stay
                        // hidden, and an error dialog is shown.
                        Log.e(TAG, "getQrCode | failed to read response", e);
                        qrImage.setImageDrawable(ContextCompat.getDrawable(ActKHQR.this, R.drawable.pay_qrcode_normal));
                        showError(getString(R.string.error),
                                getString(R.string.error_server), DialogType.ERROR,
                                getString(R.string.close));
                    }
                } else {
                    // Non-200 status: only the placeholder is shown.
                    qrImage.setImageDrawable(ContextCompat.getDrawable(ActKHQR.this, R.drawable.pay_qrcode_normal));
                }
            }
        });
    }

    /**
     * If permission is missing the click only starts the permission request; the share resumes
     * from onRequestPermissionsResult.
     */
    private void setupShareButton() {
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkStoragePermission(ActKHQR.this)) {
                    shareQrCode();
                }
            }
        });
    }

    private void shareQrCode() {
        //add delay of 500ms
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    // Captures whatever qrLayout currently draws, saves it as a bitmap and shares
                    // the returned Uri.
                    Bitmap bitmap = ImageShare.captureView(qrLayout);
                    Uri uri = ImageShare.saveBitmap(ActKHQR.this, bitmap, null);

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.putExtra(Intent.EXTRA_TEXT, "");
                    share.setType("image/png");
                    share.setType("image/*");
                    startActivity(Intent.createChooser(share, "Share with"));
                } catch (Exception e) {
                    // Capture or save failures are only printed; the user sees no message.
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * Loads the customer's accounts, keeps the verified ones, picks the default one for the first
     * QR, and builds the account spinner.
     */
    private void loadAccounts() {
        int customerId = AppContext.getSettings().getCustomerId();
        String getAllAccountsUrl =
                AppContext.getSettings().getAccountsUrlPrefix() + customerId + AppContext.getSettings().getAccountsUrlSuffix();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        AppContext.getApiClient(this).sendRequest(null, getAllAccountsUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String data, int status) {
                // Stays 0, the first verified account, unless a default account is found.
                int spinnerDefaultIndex = 0;

                if (status == HttpURLConnection.HTTP_OK) {
                    JsonMapper jsonMapper = new JsonMapper();
                    try {
                        IpayResponseArray responseArray = jsonMapper.fromJson(data, IpayResponseArray.class);
                        // A non-success code shows a dialog, but the spinner step below still runs
                        // with whatever the lists hold.
                        if (ResponseCode.success.matches(responseArray.getResponseCode())) {
                            JSONArray jsonArray = new JSONArray(responseArray.getResponseObject().toString());
                            accounts = new ArrayList<>();
                            //extract accounts from json array
                            for (int i = 0; i < jsonArray.length(); i++) {
                                AssociatedBankAccount account = jsonMapper.fromJson(jsonArray.get(i).toString(), AssociatedBankAccount.class);
                                // Unverified accounts are skipped entirely, so they never appear
                                // in the spinner.
                                if (account.getIsVerified().equalsIgnoreCase("Y")) {
                                    accounts.add(account);
                                    upids.add(account.getUpid());
                                    // A null nickname is shown as "No nickname".
                                    nicknames.add(account.getNickname() == null ? "No nickname" : account.getNickname());
                                    if (account.getIsDefault().equalsIgnoreCase("Y")) {
                                        // The index counts only verified accounts. For example,
                                        // verified A, unverified B and verified default C give
                                        // upids [A, C] and index 1. If several accounts are
                                        // default, the last one sets the index and upid, and a QR
                                        // fetch starts for each.
                                        spinnerDefaultIndex = upids.size() - 1;
                                        selectedUpid = account.getUpid();
                                        String currency = account.getCurrencyType();
                                        currencyText.setText(currency.toUpperCase());
                                        fetchQrCode(currency);
                                    }
                                }

                            }
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }

                        // The spinner is set up only when at least one verified account was kept.
                        if (nicknames.size() > 0) {
                            ArrayAdapter<String> dataAdapter =
                                    new ArrayAdapter<>(ActKHQR.this, android.R.layout.simple_spinner_item, nicknames);
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                            accountSpinner.setAdapter(dataAdapter);
                            // Selects the default account's row before the listener is attached.
                            accountSpinner.setSelection(spinnerDefaultIndex);
                            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The position indexes upids and accounts alike, because the
                                    // three lists are filled together.
                                    selectedUpid = upids.get(position);
                                    String currency = accounts.get(position).getCurrencyType();
                                    currencyText.setText(currency.toUpperCase());
                                    fetchQrCode(currency);
                                    ((TextView) view).setTextColor(Color.WHITE);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                        } else if (upids.size() > 0) {  //fallback to first item in upid list
                            selectedUpid = upids.get(0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Parse failures hand the raw response to showServerError.
                        showServerError(jsonMapper, data);
                    }

                }
                // Progress is hidden after every branch; a non-200 status reaches this point with
                // no dialog.
                showProgress(false);
            }
        });
    }

    /**
     * Fetches the customer record by username and shows it as first name, a space, and last name.
     */
    public void loadCustomerName() {
        String customerUrl = AppContext.getSettings().getApiBaseUrl() + AppContext.getSettings().getUsername();
        String deviceId = DeviceInfo.getDeviceId(this.getApplicationContext());
        showProgress(true);
        AppContext.getApiClient(this).sendRequest(null, customerUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String data, int status) {
                showProgress(false);
                if (status == HttpURLConnection.HTTP_OK) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject responseObject = jsonMapper.fromJson(data,
                            IpayResponseObject.class);
                    // A non-success code is parsed as an error. Code 504 is shown as a connection
                    // problem only while the session is active; otherwise the server message is
                    // used, or the generic error when it is null.
                    if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                        Customer customer = jsonMapper.fromJson(responseObject.
                                getResponseObject().toString(), Customer.class);
                        customerName.setText(customer.getFirstName() + " " + customer.getLastName());
                    } else {
                        IpayError ipayError = jsonMapper.fromJson(responseObject.
                                getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops),
                                    getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                    504, getString(R.string.close));
                        } else {
                            if (ipayError.getErrorMessage() != null) {
                                showError(getString(R.string.error),
                                        ipayError.getErrorMessage(), DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                showError(getString(R.string.error),
                                        getString(R.string.error_server), DialogType.ERROR,
                                        getString(R.string.close));
                            }
                        }
                    }
                } else {
                    // Any non-200 status gets the generic server error.
                    showError(getString(R.string.error),
                            getString(R.string.error_server), DialogType.ERROR,
                            getString(R.string.close));
                }
            }
        });
    }

    /**
     * The left icon closes the screen and the right icon asks to confirm logout; every click is
     * reported as handled.
     */
    public boolean actionBarClick(View v) {
        int i = v.getId();
        if (i == R.id.ivActionBarLeft) {
            finish();
        } else if (i == R.id.ivActionBarRight) {
            showLogoutConfirm();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, without calling super.
        finish();
    }

    /**
     * Returns true only when both the read and write permissions are granted. Otherwise it
     * requests every entry in PERMISSIONS under code 1001 and returns false, and the answer
     * arrives in onRequestPermissionsResult.
     */
    public boolean checkStoragePermission(final Activity context) {

        int readPermission = ContextCompat.checkSelfPermission(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        ActivityCompat.requestPermissions(
                context, PERMISSIONS, 1001
        );
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1001) {
            // an interrupted request delivers empty results
            if (grantResults.length > 0 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? grantResults[0] == 0 : grantResults.length > 1 && grantResults[0] == 0 && grantResults[1] == 0)) {
                shareQrCode();
            } else {
                showError(getString(R.string.error), getString(R.string.permision_required_storage), DialogType.ERROR, getString(R.string.close));
            }
        }
    }
}
