/*
 * Handles the first step of the forgot-password flow. The user enters a username, a no-login token
 * is refreshed, and the contact-info endpoint is queried for that username. When the reply has a
 * non-empty phone, document type and document number, these are passed with the username to
 * ActVerifyUser; otherwise an error dialog is shown. The Next button is disabled while the lookup
 * runs and enabled again when it completes, and a separate link opens the contact options for a
 * forgotten username.
 */
package kh.ipay.mobile.ui.questions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import json.JsonMapper;

import dialog.DialogType;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.forgetpassword.EmailPhoneNoResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import api.ResponseListener;

public class ActUserName  extends ActCommon{
    EditText usernameInput;
    Button nextButton;
    TextView forgotUsernameView;

    // Looks up the user's contact and document details and opens user verification
    private void lookupContactInfo(final String username){
        // The URL is built per username, and the request is sent with the auth token read after
        // the refresh in submitUsername.
        String data = app.getConfig().getContactInfoUrl(username);
        final String sessionId = app.getConfig().getAuthToken();
        // Disabling Next blocks duplicate lookups until the response listener enables it again.
        nextButton.setEnabled(false);
        showProgress(true);
        app.getApiClient(this).sendRequest(null, data, sessionId, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseBody, int responseCode) {
                if (responseCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        IpayResponseObject ipayResponse = mapper.fromJson(responseBody, IpayResponseObject.class);
                        String jsonStr = ipayResponse.getResponseObject().toString();
                        EmailPhoneNoResponse emailPhoneNoResponse = mapper.fromJson(jsonStr, EmailPhoneNoResponse.class);
                        // All three fields must be non-empty to continue; a null field throws here
                        // and falls into the error handling below.
                        if (!emailPhoneNoResponse.getPhone().isEmpty() && !emailPhoneNoResponse.getDocumentNumber().isEmpty() && !emailPhoneNoResponse.getDocumentType().isEmpty()) {
                            Intent navigateIntent = new Intent(ActUserName.this, ActVerifyUser.class);
                            navigateIntent.putExtra("username", username);
                            navigateIntent.putExtra("phone", emailPhoneNoResponse.getPhone());
                            navigateIntent.putExtra("doc", emailPhoneNoResponse.getDocumentType());
                            navigateIntent.putExtra("doc_no", emailPhoneNoResponse.getDocumentNumber());
                            // This screen is not finished, so going back from user verification
                            // returns here.
                            startActivity(navigateIntent);
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Same fallback as the success parse: the envelope is read again as an
                        // error object, and ipayError stays null if that fails.
                        IpayError ipayError = null;
                        try {
                            IpayResponseObject ipayResponse = mapper.fromJson(responseBody, IpayResponseObject.class);
                            String conversionStr = ipayResponse.getResponseObject().toString();
                            ipayError = mapper.fromJson(conversionStr, IpayError.class);
                        } catch (Exception parseError) {
                            parseError.printStackTrace();
                        }
                        // Error code 504 shows the connection dialog with request code 504; server
                        // messages and the generic case use plain showError.
                        if (ipayError != null && "504".equalsIgnoreCase(ipayError.getErrorCode())) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (ipayError != null && ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                            getString(R.string.close));
                }
                // Both lines run on every path, so the progress indicator hides and Next works
                // again.
                showProgress(false);
                nextButton.setEnabled(true);
            }
        });
    }

    public void submitUsername() {
        final String username = usernameInput.getText().toString();
        // Empty input only flags the field, and no request is made.
        if (username.isEmpty()) {
            usernameInput.setError(getString(R.string.username_required));
        } else {
            // The lookup starts once the token refresh responds, whatever its status code, because
            // the callback ignores both arguments.
            refreshNoLoginToken(new ResponseListener() {
                @Override
                public void onRequestComplete(String responseBody, int responseCode) {
                    lookupContactInfo(username);
                }
            });
        }
    }

    /**
     * The back arrow closes the screen; the method returns true for any view.
     */
    public boolean actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(getResources().getString(R.string.forgot_password), R.drawable.back,
                true, 0, false);
        setContentView(R.layout.act_username);
        hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_username));
        usernameInput = (EditText) findViewById(R.id.etUsername);
        nextButton = (Button) findViewById(R.id.btnNext);
        forgotUsernameView = (TextView) findViewById(R.id.tvforgotUserName);


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitUsername();
            }
        });

        forgotUsernameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the contact options with this key instead of continuing the flow.
                openContactMethod("forgot_username");
            }
        });
    }
}
