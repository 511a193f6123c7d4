/*
 * Lets the user change the maturity and interest-payment options of a fixed deposit passed in
 * through the launching intent, then submits the change after PIN or fingerprint confirmation.
 * onCreate presets two sets of radio buttons from the deposit's current values and links them so
 * that rolling over principal plus interest forces interest at maturity. The proceed button
 * validates the selections and then either starts ActPin with request code 101, whose OK result in
 * onActivityResult calls submitConditionChange, or, on API 23 and up, builds an Android KeyStore
 * AES key and cipher and shows a fingerprint dialog whose callback onFingerprintResult submits on
 * success. submitConditionChange maps the checked buttons to request codes, posts them to the URL
 * held in user preferences, and on success returns RESULT_OK and finishes.
 */
package kh.ipay.mobile.ui.fixed_deposit;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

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
import kh.ipay.mobile.models.fixed_deposit.FdChangeConditionRequest;
import kh.ipay.mobile.models.fixed_deposit.FixedDepositResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.settings.ActPin;

import fingerprint.FingerprintCallback;
import fingerprint.FingerprintDialog;

import api.ResponseListener;

import androidx.core.content.ContextCompat;

import network.RequestPriority;
import network.ResponseCode;

import dialog.DialogType;

public class ActChangeFdCondition extends ActCommon implements FingerprintCallback {
    /**
     * Read from the "selectedFixedDeposit" extra in onCreate and dereferenced there without a null
     * check, then read again by submitConditionChange for the account and current interest pay
     * type.
     */
    FixedDepositResponse fixedDeposit;
    Button proceedButton;
    RadioButton radioRolloverPrincipal, radioRolloverPrincipalInterest,
                radioNoRollover, radioInterestMonthly, radioInterestMaturity;

    /**
     * Each check runs independently, so if several buttons in one set were checked the last
     * matching if wins. For example, with principal-only and no-rollover both checked, "MATURITY"
     * replaces "ROLLOVER". An unchecked set leaves its field unset, which validateSelections
     * prevents before either confirmation path starts.
     */
    private void submitConditionChange() {
        FdChangeConditionRequest request = new FdChangeConditionRequest();
        request.setAccountNumber(fixedDeposit.getAccount());
        // The deposit's current interest pay type is sent alongside the requested one set below.
        request.setInterestPayType(fixedDeposit.getInterestPayType());

        if (radioRolloverPrincipal.isChecked()) {
            request.setChangeToMaturityType("ROLLOVER");
        }
        if (radioRolloverPrincipalInterest.isChecked()) {
            request.setChangeToMaturityType("ROLLOVER-PI");
        }
        if (radioNoRollover.isChecked()) {
            request.setChangeToMaturityType("MATURITY");
        }

        if (radioInterestMonthly.isChecked()) {
            request.setChangeToInterestPayType("MONTHLY");
        }
        if (radioInterestMaturity.isChecked()) {
            request.setChangeToInterestPayType("MATURITY");
        }

        String fdConditionUrl = app.getUserPreferences().getFdConditionUrl();
        showProgress(true);

        // Only HTTP 200, 201 and 202 bodies are parsed. Any other status, or a parsed error
        // without a message, falls through to the generic server error at the end.
        app.getApiService(this).changeFdCondition(request, fdConditionUrl, "", new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                showProgress(false);
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED
                        || responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    Gson jsonMapper = new Gson();
                    IpayResponseObject responseObject = jsonMapper.fromJson(response, IpayResponseObject.class);

                    // Shows the success dialog, sets RESULT_OK for the caller and finishes. The
                    // return skips the generic error below.
                    if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                        showError(getString(R.string.success), null, DialogType.SUCCESS, getString(R.string.close));
                        setResult(Activity.RESULT_OK);
                        ActChangeFdCondition.this.finish();
                        return;
                    } else {
                        // The error details are parsed a second time from the string form of the
                        // nested response object.
                        IpayError error = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        // The error code is compared as a string, case-insensitively. This case
                        // goes through showErrorIfSessionActive with a connection dialog instead
                        // of the plain error dialog.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                            return;
                        }

                        if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR,
                                    getString(R.string.close));
                            return;
                        }
                    }
                }

                showError(getString(R.string.error), getString(R.string.error_server),
                        DialogType.ERROR, getString(R.string.close));
            }
        }, RequestPriority.NORMAL);
    }

    @TargetApi(23)
    private boolean isFingerprintAvailable() {
        // Returns true only when the USE_FINGERPRINT permission check returns 0, the granted
        // value, and at least one fingerprint is enrolled.
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FingerprintManager.class);
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.USE_FINGERPRINT) == 0) {
            return fingerprintManager.hasEnrolledFingerprints();
        } else {
            return false;
        }
    }

    @TargetApi(23)
    private void showFingerprintDialog() {
        // A "default_key" entry is generated on each call, with invalidation on new biometric
        // enrollment requested. The cipher transform below must match the key's CBC block mode and
        // PKCS7 padding, or init rejects the key.
        KeyStore keyStore = createKeyStoreKey("default_key", true);
        Cipher cipher;

        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        initCipherForKey(cipher, "default_key", keyStore);

        Bundle bundle = new Bundle();
        bundle.putCharSequence("pin_title", getString(R.string.finger_payment_title));
        FingerprintDialog fingerprintDialog = new FingerprintDialog();
        fingerprintDialog.setArguments(bundle);
        fingerprintDialog.setCallback(this);
        // The CryptoObject binds this cipher to the fingerprint authentication. Because this
        // activity is the callback, the dialog's outcome arrives in onFingerprintResult.
        fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
        fingerprintDialog.show(getFragmentManager(), "myFragment");
    }

    @TargetApi(23)
    private boolean initCipherForKey(Cipher cipher, String keyName, KeyStore keyStore) {
        try {
            // The Android KeyStore must be loaded before entries can be read. The key is fetched
            // with no password and the cipher is set up for encryption.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * The maturity options are checked first, so only one error dialog appears per call even when
     * both sets are empty.
     */
    private boolean validateSelections() {
        if (!radioRolloverPrincipal.isChecked() && !radioRolloverPrincipalInterest.isChecked() &&
                !radioNoRollover.isChecked()) {
            showError(getString(R.string.error), getString(R.string.maturity_type_required), DialogType.ERROR,
                    getString(R.string.close));
            return false;
        } else if (!radioInterestMaturity.isChecked() && !radioInterestMonthly.isChecked()) {
            showError(getString(R.string.error), getString(R.string.interest_pay_type_required), DialogType.ERROR,
                    getString(R.string.close));
            return false;
        } else {
            return true;
        }
    }

    public boolean actionBarClick(View view) {
        int id = view.getId();
        switch (id) {
            // Only the left action-bar icon is handled; it closes the screen. Every click returns
            // true.
            case R.id.ivActionBarLeft:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 101 is handled. A PIN screen that returns anything other than
        // RESULT_OK leaves the screen open without submitting.
        switch (requestCode) {
            // PIN confirmation started from the proceed button
            case 101:
                if (resultCode == RESULT_OK) {
                    submitConditionChange();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ActChangeFdCondition.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_change_fd_condition);

        radioRolloverPrincipal = (RadioButton) findViewById(R.id.rbRolloverP);
        radioRolloverPrincipalInterest = (RadioButton) findViewById(R.id.rbRolloverPI);
        radioNoRollover = (RadioButton) findViewById(R.id.rbNone);

        radioInterestMaturity = (RadioButton) findViewById(R.id.rbInterestMaturity);
        radioInterestMonthly = (RadioButton) findViewById(R.id.rbMonthly);

        proceedButton = (Button) findViewById(R.id.btnProceed);

        setupActionBar(getString(R.string.change_fd_condition), R.drawable.back, true, 0, false);

        Intent intent = getIntent();
        fixedDeposit = (FixedDepositResponse) intent.getSerializableExtra("selectedFixedDeposit");

        // Selecting principal-plus-interest rollover clears and disables monthly interest and
        // checks interest at maturity. Deselecting it re-enables monthly.
        radioRolloverPrincipalInterest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioInterestMonthly.setChecked(false);
                    radioInterestMonthly.setEnabled(false);
                    radioInterestMaturity.setChecked(true);
                }
                else {
                    radioInterestMonthly.setEnabled(true);
                }
            }
        });

        // Mirror of the rule above: checking monthly clears and disables principal-plus-interest
        // rollover, and unchecking monthly re-enables it, so the two are never selected together
        // through these listeners.
        radioInterestMonthly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioRolloverPrincipalInterest.setChecked(false);
                }
                radioRolloverPrincipalInterest.setEnabled(!isChecked);
            }
        });

        // The listeners are registered before these presets so that the presets run through them.
        // For example, a deposit stored as "PRINCIPAL + INTEREST" with "MONTHLY" interest first
        // checks that rollover, then checking monthly clears it, leaving monthly checked and
        // principal-plus-interest unchecked and disabled. Values that match no string leave their
        // set unchecked.
        if ("PRINCIPAL + INTEREST".equalsIgnoreCase(fixedDeposit.getRollover()))
            radioRolloverPrincipalInterest.setChecked(true);
        if ("PRINCIPAL ONLY".equalsIgnoreCase(fixedDeposit.getRollover()))
            radioRolloverPrincipal.setChecked(true);
        if ("NONE".equalsIgnoreCase(fixedDeposit.getRollover()))
            radioNoRollover.setChecked(true);
        if ("MATURITY".equalsIgnoreCase(fixedDeposit.getInterestPayType()))
            radioInterestMaturity.setChecked(true);
        if ("MONTHLY".equalsIgnoreCase(fixedDeposit.getInterestPayType()))
            radioInterestMonthly.setChecked(true);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!validateSelections())
                    return;

                // PIN confirmation takes precedence over fingerprint. If neither is enabled, the
                // device is below API 23, or no usable fingerprint is available, the click does
                // nothing after validation.
                if (app.getUserPreferences().isPinEnabled()) {
                    Intent intent = new Intent(ActChangeFdCondition.this, ActPin.class);
                    intent.putExtra("security_type", 101);
                    startActivityForResult(intent, 101);
                } else if (app.getUserPreferences().isFingerprintEnabled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (isFingerprintAvailable()) {
                            showFingerprintDialog();
                        }
                    }
                }
            }
        });
    }

    @Override
    @TargetApi(23)
    public KeyStore createKeyStoreKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // setInvalidatedByBiometricEnrollment exists only from API 24, so below that the flag
            // is ignored.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
        return keyStore;
    }

    @Override
    public void onFingerprintResult(boolean success, boolean cancelled) {
        // A cancelled dialog is ignored whatever the success flag says. A completed scan either
        // submits the change or shows the not-recognized error.
        if (!cancelled) {
            if (success) {
                submitConditionChange();
            } else {
                showError(getString(R.string.error), getString(R.string.fingerprint_not_recognized), DialogType.ERROR, getString(R.string.close));
            }
        }
    }
}
