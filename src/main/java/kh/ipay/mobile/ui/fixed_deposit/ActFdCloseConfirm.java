/*
 * Confirms the closing of a fixed deposit. On start it posts the deposit's reference and account,
 * taken from the launching intent, to the close-inquiry URL and fills the screen with principal,
 * interest, adjustment, fee, total and credit account. Tapping confirm sets fdAction to Close_FD
 * and asks the user to authenticate, either through the PIN screen started for a result or through
 * a fingerprint dialog backed by an AndroidKeyStore cipher. Both paths end in submitFdClose,
 * reached from onActivityResult or onFingerprintResult, which posts the same request to the close
 * URL. Its success dialog uses request code 1060, which onActivityResult turns into a return to
 * the deposit list.
 */
package kh.ipay.mobile.ui.fixed_deposit;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.fixed_deposit.FdCloseInquiryRequest;
import kh.ipay.mobile.models.fixed_deposit.FdCloseInquiryResponse;
import kh.ipay.mobile.models.fixed_deposit.FdCloseResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.settings.ActPin;

import fingerprint.FingerprintCallback;
import fingerprint.FingerprintDialog;

import app.util.AmountFormatter;

import model.FdAction;
import security.KeyGenParameterSpecHelper;
import device.DeviceInfo;
import dialog.DialogType;
import network.RequestPriority;
import network.ResponseCode;
import api.ResponseListener;
import androidx.core.content.ContextCompat;

public class ActFdCloseConfirm extends ActCommon implements FingerprintCallback {

    private TextView principalText, interestCreditedText, interestAdjustmentText, feeText, totalReceivedText, creditAccountText;
    private TextView cancelButton, confirmButton;
    /**
     * Set to Close_FD by requestClosureAuth and not reset in this class; onActivityResult and
     * onFingerprintResult submit the close only while it holds that value.
     */
    FdAction fdAction;


    /**
     * Chooses how to authenticate the close. The PIN preference is checked first, so with both PIN
     * and fingerprint enabled the PIN screen wins, with request code 101 plus a description and an
     * fd_closure situation extra. Fingerprint is used only when its preference is on, the device
     * runs API 23 or later and isFingerprintAvailable passes; it shows a dialog and returns
     * without starting an activity. Otherwise the plain PIN screen gets request code 100.
     */
    private void requestClosureAuth() {
        fdAction = FdAction.Close_FD;
        Intent intent;
        int securityType;

        if (app.getPreferences().isPinAuthEnabled()) {
            intent = new Intent(this, ActPin.class);
            intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_close_fix_deposit));
            intent.putExtra("situation", "fd_closure");
            securityType = 101;
        } else if (app.getPreferences().isFingerprintAuthEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isFingerprintAvailable()) {
            showFingerprintAuth();
            return;
        } else {
            intent = new Intent(this, ActPin.class);
            securityType = 100;
        }
        // The security type doubles as the request code, so onActivityResult sees 100 or 101 and,
        // because neither is 1060, submits the close on RESULT_OK.
        intent.putExtra("security_type", securityType);
        startActivityForResult(intent, securityType);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isFingerprintAvailable() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
            if (fingerprintManager.hasEnrolledFingerprints()) return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showFingerprintAuth() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintDialog fingerprintDialog = new FingerprintDialog();
            // Passing true asks that the key be invalidated when new fingerprints are enrolled,
            // which is applied only on API 24 and later.
            KeyStore keyStore = createKeyStoreKey("default_key", true);

            Cipher cipher;
            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }

            // Must run after createKeyStoreKey so that the alias exists in the store when
            // initCipher looks it up.
            initCipher(cipher, "default_key", keyStore);

            Bundle bundle = new Bundle();
            bundle.putCharSequence("pin_title", getString(R.string.fd_closure_authentication));
            fingerprintDialog.setArguments(bundle);

            fingerprintDialog.setCallback(this);
            fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            fingerprintDialog.show(getFragmentManager(), "myFragment");
        }
    }

    // Formats the amount part of a "CURRENCY AMOUNT" string
    private String formatAmount(String amounts) {
        // Input must contain a space: "USD 1000.5" splits into "USD" and "1000.5", only the second
        // goes through AmountFormatter, and the two are rejoined with one space. With no space,
        // index 1 throws ArrayIndexOutOfBoundsException, and any text after a second space is
        // dropped.
        String currency = amounts.split(" ")[0];
        String amount = amounts.split(" ")[1];
        amount = AmountFormatter.format(amount);
        return currency + " " + amount;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName, KeyStore keyStore) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException keyInvalidatedE) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    private void bindViews() {
        principalText = findViewById(R.id.tvPrincipal);
        interestCreditedText = findViewById(R.id.tvIntCredited);
        interestAdjustmentText = findViewById(R.id.tvIntAdjustment);
        feeText = findViewById(R.id.tvFee);
        totalReceivedText = findViewById(R.id.tvTotAmtReceived);
        creditAccountText = findViewById(R.id.tvCreditAccNo);

        cancelButton = findViewById(R.id.btnCancel);
        confirmButton = findViewById(R.id.btnConfirm);

    }

    /**
     * Sends the final close. It reuses the inquiry request type and the same client method as
     * loadFdInquiry, differing only in the URL from getFdCloseUrl. HTTP 200, 201 or 202 means the
     * body is parsed, and the body's own response code then decides success. Success shows a
     * dialog with request code 1060, which onActivityResult handles.
     */
    private void submitFdClose() {

        FdCloseInquiryRequest fdCloseInquiryRequest = new FdCloseInquiryRequest();
        fdCloseInquiryRequest.setFdReference(getIntent().getStringExtra("reference"));
        fdCloseInquiryRequest.setAccountNumber(getIntent().getStringExtra("account"));

        String url = app.getPreferences().getFdCloseUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);


        app.getApiClient(this).requestFdClose(fdCloseInquiryRequest, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                    Gson objectMapper = new Gson();
                    IpayResponseObject result = objectMapper.fromJson(response, IpayResponseObject.class);
                    boolean success = ResponseCode.success.matches(result.getResponseCode());
                    // The nested object is turned into a string with toString so that Gson can
                    // parse it a second time as either FdCloseResponse or IpayError.
                    String responseObjectJson = result.getResponseObject().toString();

                    if (success) {
                        FdCloseResponse fdCloseResponse = objectMapper.fromJson(responseObjectJson, FdCloseResponse.class);
                        showErrorIfSessionActive(getString(R.string.success), "", DialogType.SUCCESS, 1060, getString(R.string.close));
                    } else {
                        IpayError error = objectMapper.fromJson(responseObjectJson, IpayError.class);
                        // Error code 504 gets a connection dialog with code 504 and a back-to-home
                        // button. Otherwise the server's message is shown if present, else a
                        // generic server error.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.back_to_home));
                        } else if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
                } else {
                    // Any other HTTP status shows the generic server error without reading the
                    // body.
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);


    }

    /**
     * Fetches the closing figures. It runs from onCreate, so bindViews must already have set the
     * text views that the callback writes to. Every amount passes through formatAmount and so must
     * arrive as currency, space, amount; the credit account number is shown as received.
     */
    private void loadFdInquiry() {

        FdCloseInquiryRequest fdCloseInquiryRequest = new FdCloseInquiryRequest();
        fdCloseInquiryRequest.setFdReference(getIntent().getStringExtra("reference"));
        fdCloseInquiryRequest.setAccountNumber(getIntent().getStringExtra("account"));

        String url = app.getPreferences().getFdCloseInquiryUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);


        app.getApiClient(this).requestFdClose(fdCloseInquiryRequest, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                    Gson objectMapper = new Gson();
                    IpayResponseObject result = objectMapper.fromJson(response, IpayResponseObject.class);
                    boolean success = ResponseCode.success.matches(result.getResponseCode());
                    String responseObjectJson = result.getResponseObject().toString();

                    if (success) {
                        FdCloseInquiryResponse fdCloseInquiryResponse = objectMapper.fromJson(responseObjectJson, FdCloseInquiryResponse.class);
                        principalText.setText(formatAmount(fdCloseInquiryResponse.getPrincipal()));
                        interestCreditedText.setText(formatAmount(fdCloseInquiryResponse.getInterest()));
                        interestAdjustmentText.setText(formatAmount(fdCloseInquiryResponse.getInterestAdjustment()));
                        feeText.setText(formatAmount(fdCloseInquiryResponse.getFeeCharge()));
                        totalReceivedText.setText(formatAmount(fdCloseInquiryResponse.getTotalAmountReceived()));
                        creditAccountText.setText(fdCloseInquiryResponse.getCreditAccountNumber());

                    } else {
                        IpayError error = objectMapper.fromJson(responseObjectJson, IpayError.class);
                        // Same handling as submitFdClose, except that the connection dialog's
                        // button reads close instead of back to home.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);


    }

    private void setupClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves through the back action, the same as the action bar's left icon.
                onBackPressed();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestClosureAuth();
            }
        });
    }


    /**
     * Only the left action-bar icon acts, going back; true is returned for every view.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) onBackPressed();
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1060 is the request code of the success dialog shown after closing
        if (requestCode == 1060 && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, ActFixedDepositList.class);
            // CLEAR_TOP removes the activities above the deposit list, including this screen, when
            // that list is already in the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (fdAction == FdAction.Close_FD && resultCode == RESULT_OK) {
            submitFdClose();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_fd_close_confirm);
        setupActionBar(getString(R.string.fd_details), R.drawable.back, true, 0, false);
        bindViews();
        setupClickListeners();
        // Called last, after views and listeners are set up, because its callback fills the bound
        // text views.
        loadFdInquiry();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public KeyStore createKeyStoreKey(String keyName, boolean invalidatedByBiometricEnrollment) {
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
            keyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The invalidation setting needs API 24, so on older devices the flag is not applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                KeyGenParameterSpecHelper.setInvalidatedByBiometricEnrollment(builder, invalidatedByBiometricEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
            return keyStore;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onFingerprintResult(boolean succeeded, boolean usedCrypto) {

        if (succeeded) {
            if (fdAction == FdAction.Close_FD) {
                submitFdClose();
            }
        }

    }
}
