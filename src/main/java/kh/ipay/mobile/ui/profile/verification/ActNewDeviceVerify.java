/*
 * Shows a screen for confirming a new device: it fetches the customer's profile to show the email
 * and a masked phone number, then asks the server to send a one-time code by email or by phone.
 * Both requests go through the app's API client. The URL is passed as the auth argument and the
 * device ID as the access token. Each reply arrives on a ResponseListener callback that turns the
 * progress indicator on and off. A successful OTP request passes the returned NewDeviceOTP, the
 * stored username and the chosen channel to ActRegisterSmsVerification and closes this screen.
 * Cancel logs the session out.
 */
package kh.ipay.mobile.ui.profile.verification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Objects;

import device.DeviceInfo;
import dialog.DialogType;
import network.RequestPriority;
import network.ResponseCode;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.profile.newDeviceVerification.NewDeviceOTP;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.profile.ActRegisterSmsVerification;

import api.ResponseListener;

public class ActNewDeviceVerify extends ActCommon {

    /**
     * These views are bound once in onCreate and later read and changed from the response
     * callbacks.
     */
    TextView emailText, mobileText, cancelText;
    LinearLayout verifyByEmailLayout, verifyByMsgLayout;
    View horizontalLine;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_act_new_device_verify);
        emailText = (TextView) findViewById (R.id.email_id);
        mobileText = (TextView) findViewById (R.id.mobile_no);
        verifyByEmailLayout = (LinearLayout) findViewById (R.id.verify_by_mail);
        verifyByMsgLayout = (LinearLayout) findViewById (R.id.verify_by_msg);
        cancelText = (TextView) findViewById(R.id.cancel_action);
        horizontalLine = findViewById(R.id.horizontalLine);

        // The profile request starts before the click listeners are attached. Its callback fills
        // emailText and mobileText, so they show the layout's defaults until the reply arrives.
        loadContactInfo();
        verifyByEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                // The literal channel names "EMAIL" and "PHONE" are appended to the OTP URL and
                // also forwarded as the "type" extra, so the next screen receives the same string.
                sendVerificationOtp("EMAIL");
            }
        });

        verifyByMsgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                sendVerificationOtp("PHONE");
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel ends the session instead of only closing this screen.
                logoutSession();
            }
        });

    }


    /**
     * Builds the request URL by appending the stored username to the profile URL. For example, a
     * profile URL ending in "/profile/" with username "user1" gives ".../profile/user1". The
     * device ID goes where the API client takes an access token.
     */
    protected void loadContactInfo () {
        String plain;
        plain = app.getPreferences().getProfileUrl();
        plain += app.getPreferences().getUsername();
        String auth = plain;
        String accessToken = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiClient(this).sendRequest(null, auth, accessToken, new ResponseListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onRequestComplete (String data, int statusCode) {
                // Only HTTP 200 bodies are parsed here. Any other status shows the generic server
                // error without reading the body.
                if (statusCode == 200) {
                    Gson jsonMapper = new Gson();
                    IpayResponseObject jsonObj = jsonMapper.fromJson(data, IpayResponseObject.class);
                    // Inside a 200 reply the outcome is carried by responseCode. A non-success
                    // code puts an IpayError in responseObject instead of a Customer.
                    if (ResponseCode.success.matches(jsonObj.getResponseCode())) {

                        String jsData = jsonObj.getResponseObject().toString();
                        Customer customer = jsonMapper.fromJson(jsData, Customer.class);
                        // An empty or null email hides the email option and its divider with
                        // INVISIBLE. They still take their space in the layout, but an invisible
                        // view gets no clicks, so only the phone option can be tapped.
                        if(customer.getEmail()==null || Objects.equals(customer.getEmail(), "")){
                            verifyByEmailLayout.setVisibility(View.INVISIBLE);
                            horizontalLine.setVisibility(View.INVISIBLE);
                        }else{
                            verifyByEmailLayout.setVisibility(View.VISIBLE);
                            horizontalLine.setVisibility(View.VISIBLE);
                            emailText.setText(customer.getEmail());
                        }

                        // mask every character except the last three
                        String num = customer.getPhone().replaceAll("\\w(?=\\w{3})", "x");
                        // For a phone of "012345678" the regex gives "xxxxxx678", and the view
                        // shows "+xx xxxxxx678". Each masked character needs three word characters
                        // right after it, so a separator such as '-' stops masking in the group
                        // before it.
                        mobileText.setText("+xx " + num);
                    } else {
                        IpayError error = jsonMapper.fromJson(jsonObj.getResponseObject().toString(), IpayError.class);
                        // Error code "504" is treated as a connectivity failure and goes through
                        // showErrorIfSessionActive with the CONNECTION dialog type. Other codes
                        // show the server's message or the generic error.
                        if(error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        }else {
                            if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }

                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
                // The progress indicator is cleared after each branch of the status handling has
                // shown its result.
                showProgress(false);
            }
        });
    }


    /**
     * type is final because the anonymous listener reads it when it builds the Intent. The URL
     * comes from appendOtpType applied to the stored new-device OTP URL, and the request is queued
     * with RequestPriority.NORMAL.
     */
    protected void sendVerificationOtp (final String type){
        String plain;
        plain = app.getPreferences().appendOtpType(app.getPreferences().getNewDeviceOtpUrl(), type);
        String auth = plain;
        String accessToken = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiClient(this).sendRequestWithPriority(null, auth, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete (String data, int statusCode) {
                Gson jsonMapper = new Gson();
                // The body is parsed before the status check so the non-200 branch can still read
                // an error object. parseResponse gives null for malformed JSON.
                IpayResponseObject jsonObj = parseResponse(jsonMapper, data);
                if (statusCode == 200) {

                    // Any exception in the 200 handling falls through to the generic server error
                    // dialog, including one from a null jsonObj or a null field.
                    try {
                        // Success here is the exact string "000", compared with equals instead of
                        // through ResponseCode.
                        if (jsonObj.getResponseCode().equals("000")) {
                            String jsData = jsonObj.getResponseObject().toString();

                            NewDeviceOTP newDeviceOTP = jsonMapper.fromJson(jsData, NewDeviceOTP.class);
                            // A non-zero otpVerificationId means a code was issued. Zero sends
                            // control to the status and message fields to pick the error shown.
                            if (newDeviceOTP.getOtpVerificationId() != 0) {
                                Intent intent = new Intent(ActNewDeviceVerify.this, ActRegisterSmsVerification.class);
                                intent.putExtra("NewDeviceVerifyUsername", app.getPreferences().getUsername());
                                intent.putExtra("newDeviceOTP",newDeviceOTP);
                                intent.putExtra("type", type);
                                startActivity(intent);
                                // finish() removes this screen, so pressing back on the code entry
                                // screen does not return here.
                                finish();
                            } else {
                                // A status of exactly "failed" shows the localized invalid OTP
                                // text instead of any server message.
                                if (Objects.equals(newDeviceOTP.getStatus(), "failed")) {
                                    showError(getString(R.string.error), getString(R.string.invalid_otp), DialogType.ERROR, ActNewDeviceVerify.this.getString(R.string.close));
                                }else{
                                    if (jsonObj.getResponseCode().equals("999")) {
                                        IpayError error = jsonMapper.fromJson(jsonObj.getResponseObject().toString(), IpayError.class);
                                        if (error.getErrorMessage() != null) {
                                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, ActNewDeviceVerify.this.getString(R.string.close));
                                        } else {
                                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, ActNewDeviceVerify.this.getString(R.string.close));
                                        }
                                    } else {
                                        showError(getString(R.string.error), newDeviceOTP.getMessage(), DialogType.ERROR, ActNewDeviceVerify.this.getString(R.string.close));
                                    }
                                }
                            }

                        } else {

                            IpayError error = jsonMapper.fromJson(jsonObj.getResponseObject().toString(), IpayError.class);
                            // Code 471 maps to the contact key "otp_verify_limit_exceed" and 472
                            // to "otp_resend_limit_exceed". Each one also closes this screen. Other
                            // codes show the server's message, or the generic server error.
                            if (error != null && error.getErrorMessage()!=null && error.getErrorCode().equals("471")){
                                openContactMethod("otp_verify_limit_exceed");
                                finish();
                            }else if(error != null && error.getErrorMessage()!=null && error.getErrorCode().equals("472")){
                                openContactMethod("otp_resend_limit_exceed");
                                finish();
                            }else{
                                showError(getString(R.string.error), error != null && error.getErrorMessage() != null ? error.getErrorMessage() : getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    } catch (Exception ex) {
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                }else{
                    // For non-200 replies the error object is optional. A null parse result or a
                    // missing responseObject leaves error null, and the generic server message is
                    // shown.
                    IpayError error = jsonObj == null || jsonObj.getResponseObject() == null ? null : jsonMapper.fromJson(jsonObj.getResponseObject().toString(), IpayError.class);
                    // Putting the "504" literal first keeps the comparison from throwing when
                    // errorCode is null.
                    if(error != null && "504".equalsIgnoreCase(error.getErrorCode())) {
                        showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                    }else {
                        if (error != null && error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }
                showProgress(false);
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Returns null instead of throwing when data is not valid JSON for IpayResponseObject. The 200
     * path relies on its catch block for that case, and the non-200 path checks for null itself.
     */
    private static IpayResponseObject parseResponse (Gson mapper, String data) {
        try {
            return mapper.fromJson(data, IpayResponseObject.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

}
