/*
 * Lets the user suspend a bank card. It fetches suspension reasons from the server into a spinner
 * and checks the user's choice. It then confirms identity with a PIN screen or a fingerprint, and
 * posts a status update that marks the card as suspended. Reasons load asynchronously from
 * onCreate, so reasons and reasonLabels stay null until that call succeeds. The success dialog is
 * raised with code 12, and onActivityResult answers that code by returning to card management.
 */
package kh.ipay.mobile.ui.bank.m_banking.cards;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import adapter.ReasonAdapter;

import network.RequestPriority;
import network.ResponseCode;

import fingerprint.FingerprintCallback;
import fingerprint.FingerprintDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.AtmCardActivateDeactivateRequest;
import kh.ipay.mobile.models.bank.Card;
import kh.ipay.mobile.models.bank.CardSuspedReason;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.settings.ActPin;

import org.json.JSONArray;

import api.ResponseListener;

import androidx.core.content.PermissionChecker;

public class ActSuspendCard extends ActCommon {

    Spinner reasonSpinner;
    TextView reasonText;
    LinearLayout reasonLayout;
    Button submitButton;

    /**
     * reasonLabels backs the spinner: a placeholder at index 0, one label per reason, then an
     * empty trailing entry. reasons holds only the server objects, so spinner position p
     * corresponds to reasons.get(p - 1).
     */
    ArrayList<String> reasonLabels;
    ArrayList<CardSuspedReason> reasons;
    Card card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_suspend_card);

        //Initialize
        reasonSpinner = findViewById(R.id.spnReason);
        reasonText = findViewById(R.id.tvReason);
        reasonLayout = findViewById(R.id.lytReason);
        submitButton = findViewById(R.id.btnSubmit);

        hideKeyboardPopupOnStartingUI(findViewById(R.id.lytParent));
        hideKeyboard(this);
        setupActionBar(getString(R.string.card_management), R.drawable.back, true, 0,false);

        // The extra key "card_icon" must match the key the launching screen used to put the Card.
        // The plain card number from this object goes into the suspend request.
        card = (Card) getIntent().getSerializableExtra("card_icon");

        // The request is asynchronous, so the spinner has no adapter until the response arrives
        // and is parsed.
        loadSuspendReasons();

        //Submit card suspension
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Position 0 is the placeholder label, and -1 means nothing is selected yet (for
                // example, before reasons load). Both block submission.
                if (reasonSpinner.getSelectedItemPosition() <= 0) {
                    showError(getString(R.string.error), getString(R.string.please_set_a_reason), DialogType.ERROR, getString(R.string.close));
                } else if (reasonSpinner.getSelectedItem().toString().equalsIgnoreCase("Other") && reasonText.getText().toString().isEmpty()) {
                    reasonText.requestFocus();
                    reasonText.setError(getString(R.string.please_enter_description));
                } else {
                    // PIN authentication is checked before fingerprint. This branch launches
                    // ActPin with request code 101, which is the code onActivityResult turns into
                    // a submit.
                    if (app.getPreferences().isPinAuthEnabled()) {
                        Intent intent = new Intent(ActSuspendCard.this, ActPin.class);
                        intent.putExtra("security_type", 104);
                        intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_change_pw));
                        startActivityForResult(intent, 101);
                    } else {
                        if (app.getPreferences().isFingerprintEnabled()) {
                            // Fingerprint needs API 23 or later and at least one enrolled
                            // fingerprint. Otherwise this branch starts nothing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && hasFingerprintEnrolled()) {
                                authenticateWithFingerprint();
                            }
                        } else {
                            Intent intent = new Intent(ActSuspendCard.this, ActPin.class);
                            intent.putExtra("security_type", 100);
                            startActivityForResult(intent, 100);
                        }
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasFingerprintEnrolled() {
        // Without the USE_FINGERPRINT permission this returns false without querying
        // FingerprintManager.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
            return fingerprintManager.hasEnrolledFingerprints();
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Submits only for request code 101, and only when the PIN screen returned anything other
        // than RESULT_CANCELED.
        if (resultCode != RESULT_CANCELED && requestCode == 101) { //Only if the PIN check was not cancelled
            submitSuspendRequest();
        }else if (requestCode == 12){
            // Success dialog closed: return to card management
            Intent intent = new Intent(ActSuspendCard.this, ActCardManagement.class);
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing ActCardManagement
            // instance, including this screen, rather than stacking a new copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }


    /**
     * The left action-bar icon closes the screen. The method returns true for every view, so each
     * click is reported as handled.
     */
    public boolean actionBarClick(View v) {
        if (v.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void submitSuspendRequest() {

        AtmCardActivateDeactivateRequest request = new AtmCardActivateDeactivateRequest();

        request.setCardNo(card.getPlainCardNo());
        request.setCustomerNo(String.valueOf(app.getPreferences().getCustomerNo()));
        // The spinner position is one ahead of the reasons list because of the placeholder. For
        // example, position 2 sends the code of reasons.get(1).
        request.setUpdateReason(reasons.get(reasonSpinner.getSelectedItemPosition()-1).getCode());
        // The typed description is sent only for the "Other" reason, matching the validation in
        // the click handler.
        if (reasonSpinner.getSelectedItem().toString().equalsIgnoreCase("Other")){
            request.setUpdateReasonDescription(reasonText.getText().toString());
        }
        request.setUpdateAction("SUSPENDED");
        // The session id is read from the launching intent at submit time, not stored when the
        // screen is created.
        request.setSessionId(getIntent().getStringExtra("sessionId"));

        String url = app.getPreferences().getCardStatusUrl();
        // The device id is passed as the access token for this call.
        String accessToken = DeviceInfo.getDeviceId(this);

        showProgress(true);

        app.getApiClient(this).updateCardStatus(request, url, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpCode) {
                showProgress(false);
                // Responses other than HTTP 200 only hide the progress indicator here; no dialog
                // is shown.
                if (httpCode == HttpURLConnection.HTTP_OK) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                    // On success, the dialog uses code 12 so that closing it routes through
                    // onActivityResult back to card management.
                    if (ResponseCode.success.equalsCode(responseObject.getResponseCode())) {
                        showErrorIfSessionActive(getString(R.string.success), "", DialogType.SUCCESS, 12, getString(R.string.close));
                    } else {
                        // On a non-success code, the response payload is re-parsed as an
                        // IpayError. Error code "504" produces a connection dialog. Any other code
                        // shows the server's message, or a generic server error when the message
                        // is null.
                        IpayError ipayError = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if(ipayError.getErrorCode().equalsIgnoreCase("504")){
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,504 , getString(R.string.close));
                        }else {
                            if (ipayError.getErrorMessage() != null) {
                                showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void authenticateWithFingerprint() {

        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            // The alias "default_key" must be the same one initCipher looks up in this keystore.
            KeyStore keyStore = createKeyStoreKey("default_key", true);
            Cipher cipher = null;
            try {
                // Builds an AES/CBC/PKCS7 transformation from the Android keystore constants. A
                // missing algorithm or padding is rethrown unchecked.
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }

            // Binds the cipher to the stored key in encrypt mode before it is wrapped in the
            // CryptoObject.
            initCipher(cipher, "default_key", keyStore);

            FingerprintDialog fingerprintDialog = new FingerprintDialog();
            fingerprintDialog.setCallback(new FingerprintCallback() {
                @Override
                public void onFingerprintResult(boolean result, boolean cancelledByUser) {
                    // Only a successful fingerprint result submits. A failure or a cancellation by
                    // the user leaves the screen as it is.
                    if (result) {
                        submitSuspendRequest();
                    }
                }
            });
            // The CryptoObject ties the fingerprint check to this initialised cipher.
            fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            fingerprintDialog.show(getFragmentManager(), "myFragment");
        }
    }


    private void loadSuspendReasons() {

        String url = app.getPreferences().getCardSuspendReasonsUrl();
        String accessToken = DeviceInfo.getDeviceId(this);

        showProgress(true);

        // The request carries no body (null). Only the URL and the device-id token identify it.
        app.getApiClient(this).getCardSuspendReasons(null, url, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpCode) {
                showProgress(false);

                if (httpCode == HttpURLConnection.HTTP_OK) {

                    JsonMapper mapper = new JsonMapper();

                    try {
                        IpayResponseArray responseArray = mapper.fromJson(response, IpayResponseArray.class);

                        if (ResponseCode.success.equalsCode(responseArray.getResponseCode())) {

                            // The payload is turned back into a string and parsed as a JSONArray.
                            // Each element is then mapped separately to CardSuspedReason.
                            JSONArray array = new JSONArray(responseArray.getResponseObject().toString());
                            reasons = new ArrayList<>();
                            reasonLabels = new ArrayList<>();
                            // This placeholder is why position 0 is rejected on submit and why
                            // reason indexes are shifted by one.
                            reasonLabels.add("Select the Reason");

                            for (int i = 0; i < array.length(); i++) {
                                CardSuspedReason reason = mapper.fromJson(array.get(i).toString(), CardSuspedReason.class);

                                reasons.add(reason);
                                reasonLabels.add(reason.getReason());

                            }
                            // An empty label is appended after the last reason, so the spinner
                            // holds reasons.size() + 2 entries.
                            reasonLabels.add("");
                            setReasonAdapter(reasonLabels);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                        IpayError ipayError = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if(ipayError.getErrorCode().equalsIgnoreCase("504")){
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,504 , getString(R.string.close));
                        }else {
                            if (ipayError.getErrorMessage() != null) {
                                showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }
            }
        });

    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName, KeyStore mKeyStore) {
        try {
            // A KeyStore must be loaded before getKey can be called. A null parameter loads it
            // without an input stream.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            // Encrypt mode lets the cipher be initialised without an IV. A permanently invalidated
            // key returns false; other keystore and key errors are rethrown unchecked.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }


    private void setReasonAdapter(ArrayList<String> reasonLabels) {

        // The adapter is given reasonLabels directly, so the spinner shows the placeholder, each
        // reason label and the trailing empty entry.
        ReasonAdapter adapter = new ReasonAdapter(this, R.layout.custom_dropdown_item, reasonLabels);
        reasonSpinner.setAdapter(adapter);
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The description layout is shown only while "Other" is selected. Switching to any
                // other label hides it again.
                if (reasonSpinner.getSelectedItem().toString().equalsIgnoreCase("Other")) {
                    reasonLayout.setVisibility(View.VISIBLE);
                } else {
                    reasonLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
