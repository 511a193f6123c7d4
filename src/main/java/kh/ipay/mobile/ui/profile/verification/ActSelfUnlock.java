/*
 * Collects an ID number and a mobile number for a self-unlock request. Once both fields pass a
 * non-empty check, submitUnlock sends a SelfUnlockOTP body built from them and from the username
 * passed in the launching Intent, together with the stored session ID. A successful reply forwards
 * the username, the server's SelfOtpVerificaion and the original request to
 * ActRegisterSmsVerification for code entry, then closes this screen. Failures show an error
 * dialog, or open the contact method for codes 471 and 472. Cancel closes the screen and opens the
 * main screen.
 */
package kh.ipay.mobile.ui.profile.verification;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import network.RequestPriority;
import network.ResponseCode;
import dialog.DialogType;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.profile.selfUnlock.SelfOtpVerificaion;
import kh.ipay.mobile.models.profile.selfUnlock.SelfUnlockOTP;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.profile.ActRegisterSmsVerification;

import api.ResponseListener;

public class ActSelfUnlock extends ActCommon {

    EditText cusIdInput, mobileInput;
    TextView cancelText;
    Button verifyButton;
    /**
     * These are set only when the launching Intent has a "selfUnlock" extra. Otherwise both stay
     * null, and the request carries a null username.
     */
    Boolean selfUnlock;
    String username;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_act_self_unlock);
        cusIdInput = (EditText) findViewById (R.id.etCusId);
        mobileInput = (EditText) findViewById (R.id.etMobile);
        verifyButton = (Button) findViewById (R.id.btnVerify);
        cancelText = (TextView) findViewById(R.id.cancel_action);

        readIntentExtras();

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // Validation only checks for empty text. The ID field is checked first, so when
                // both fields are empty only the empty-ID message appears.
                if(cusIdInput.getText().toString().length() == 0){
                    showError(getString(R.string.error), getString(R.string.empty_ID), DialogType.ERROR, getString(R.string.close));
                } else if (mobileInput.getText().toString().length() == 0){
                    showError(getString(R.string.error), getString(R.string.empty_mobile_no), DialogType.ERROR, getString(R.string.close));
                } else {
                    submitUnlock();
                }
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is finished before the main screen opens, so it does not stay on the
                // back stack.
                finish();
                openMainScreen();
            }
        });


    }


    private void readIntentExtras () {
        if (getIntent().hasExtra("selfUnlock")) {
            selfUnlock = getIntent().getBooleanExtra("selfUnlock", false);
            username = getIntent().getStringExtra("username");
        }
    }

    private void submitUnlock () {
        SelfUnlockOTP selfUnlockOTP = new SelfUnlockOTP();
        // The same ID text is sent as both nid and passport.
        selfUnlockOTP.setNid(cusIdInput.getText().toString());
        selfUnlockOTP.setPhone(mobileInput.getText().toString());
        selfUnlockOTP.setUsername(this.username);
        selfUnlockOTP.setPassport(cusIdInput.getText().toString());
        selfUnlockOTP.setPlatform("Android");

        // This request carries a body and passes the session ID, where the new-device requests
        // pass the access token.
        String selfUnlockUrl = app.getPreferences().getSelfUnlockUrl();
        String sessionId = app.getPreferences().getSessionId();
        app.getApiClient(this).sendRequestWithPriority(selfUnlockOTP, selfUnlockUrl, sessionId, new ResponseListener() {
            @Override
            public void onRequestComplete (String data, int statusCode) {
                Gson jsonMapper = new Gson();
                IpayResponseObject jsonObj;
                try {
                    // A parse failure leaves jsonObj null. Both status branches then rely on their
                    // own catch blocks to show the generic server error.
                    jsonObj = jsonMapper.fromJson(data, IpayResponseObject.class);
                } catch (Exception ex) {
                    jsonObj = null;
                }
                if (statusCode == 200) {
                    try {
                        // Success is tested through ResponseCode.success.matches. The next step
                        // then depends on the isSuccess flag in the returned SelfOtpVerificaion.
                        if (ResponseCode.success.matches(jsonObj.getResponseCode())) {

                            String jsData = jsonObj.getResponseObject().toString();
                            SelfOtpVerificaion selfOtpVerificaion = jsonMapper.fromJson(jsData, SelfOtpVerificaion.class);
                            if (selfOtpVerificaion.isSuccess()) {
                                Intent i = new Intent(ActSelfUnlock.this, ActRegisterSmsVerification.class);
                                i.putExtra("SelfUnlockUsername", username);
                                i.putExtra("selfUnlock", true);
                                i.putExtra("selfOtpVerificaion", selfOtpVerificaion);
                                // The original SelfUnlockOTP is forwarded with the verification
                                // result. Both are Intent extras, so their classes must be
                                // Serializable or Parcelable for putExtra to accept them.
                                i.putExtra("selfUnlockOTP", selfUnlockOTP);
                                startActivity(i);
                                finish();
                            } else {
                                if (jsonObj.getResponseCode().equals("999")) {
                                    IpayError error = jsonMapper.fromJson(jsonObj.getResponseObject().toString(), IpayError.class);
                                    if (error.getErrorMessage() != null) {
                                        showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                    } else {
                                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                    }
                                } else {
                                    showError(getString(R.string.error), selfOtpVerificaion.getMessage(), DialogType.ERROR, getString(R.string.close));
                                }
                            }

                        } else {
                            IpayError error = jsonMapper.fromJson(jsonObj.getResponseObject().toString(), IpayError.class);
                            // Codes 471 and 472 both open the "otp_verify_limit_exceed" contact
                            // method. Unlike the new-device screen, this screen stays open
                            // afterwards.
                            if(error != null && error.getErrorMessage()!=null && (error.getErrorCode().equals("471") || error.getErrorCode().equals("472"))){
                                openContactMethod("otp_verify_limit_exceed");
                            }else {
                                // A non-limit error with no message gets the OTP PIN code text, so
                                // the dialog shows that instead of null.
                                if (error.getErrorMessage() == null) {
                                    error.setErrorMessage(getString(R.string.error_otp_pin_code));
                                }

                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    } catch (Exception ex) {
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                } else {
                    try {
                        // Non-200 replies are still expected to carry an IpayError in
                        // responseObject. A null jsonObj or a missing field throws and is caught
                        // below.
                        IpayError error = jsonMapper.fromJson(jsonObj.getResponseObject().toString(), IpayError.class);
                        // A "504" code is shown as a connection problem through
                        // showErrorIfSessionActive. Other codes show the server's message or the
                        // generic server error.
                        if("504".equalsIgnoreCase(error.getErrorCode())) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        }else {
                            if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    } catch (Exception ex) {
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

}
