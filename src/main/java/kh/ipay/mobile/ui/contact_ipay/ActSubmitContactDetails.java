/*
 * Collects a support contact request (phone, optional email, a reason from a server list, a
 * comment and a preferred contact method) and posts it. fromProfile, set once in onCreate, picks
 * the mode: with a customer number, phone and email come from the customer record and are shown
 * read-only, and requests use the device auth token; without one, the user types them and requests
 * use a no-login token refreshed first. onCreate binds views, sets listeners and calls initForm,
 * which starts the network loads. The send button runs validateInput and then
 * submitContactRequest, and the success dialog carries a code that onActivityResult turns into the
 * next screen.
 */
package kh.ipay.mobile.ui.contact_ipay;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import api.ResponseListener;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import adapter.ReasonAdapter;

import network.RequestPriority;
import network.ResponseCode;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.contact_ipay.ContactIpayReason;
import kh.ipay.mobile.models.contact_ipay.ContactIpayRequest;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

public class ActSubmitContactDetails extends ActCommon {

    private LinearLayout viewContainer;
    private LinearLayout editContainer;
    private LinearLayout emailContainer;
    private TextView mobileView;
    private TextView emailView;
    private TextView sendButton;
    private EditText mobileInput;
    private EditText emailInput;
    private EditText commentInput;
    private Spinner reasonSpinner;
    private RadioButton mobileRadio;
    private RadioButton emailRadio;
    /**
     * Set in onCreate before any other method reads it; every later choice between read-only
     * profile data and editable no-login fields, and between the two tokens, branches on it.
     */
    private boolean fromProfile = false;

    /**
     * Fetches the reason list with the token for the current mode and fills the spinner. A
     * progress indicator is shown until the callback, which hides it first on every path.
     */
    private void loadContactReasons() {
        String URL = AppContext.getConfig().getContactReasonsUrl(fromProfile);
        String authToken = fromProfile ? DeviceInfo.getAuthToken(this) : AppContext.getConfig().getNoLoginToken();

        showProgress(true);

        AppContext.getNetworkClient(ActSubmitContactDetails.this).sendGetRequest(null, URL, authToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                JsonMapper jsonMapper = new JsonMapper();

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        IpayResponseArray responseArray = jsonMapper.fromJson(response, IpayResponseArray.class);
                        if (ResponseCode.success.matches(responseArray.getResponseCode())) {
                            ArrayList<String> reasons = new ArrayList<>();

                            JSONArray jsonArray = new JSONArray(responseArray.getResponseObject().toString());

                            // An empty array leaves the spinner without an adapter, so nothing is
                            // selected and validateInput reports that no reason was chosen.
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ContactIpayReason reason = jsonMapper.fromJson(jsonArray.get(i).toString(), ContactIpayReason.class);
                                    reasons.add(reason.getReason());
                                }

                                // The hint is appended after all server reasons, e.g. three
                                // reasons give four items with the hint at index 3; validateInput
                                // rejects that text as a selection.
                                reasons.add(getString(R.string.hint_select_reason));

                                ReasonAdapter reasonsAdapter = new ReasonAdapter(
                                        ActSubmitContactDetails.this, R.layout.custom_dropdown_item, reasons);

                                reasonSpinner.setAdapter(reasonsAdapter);
                                // The starting position comes from ReasonAdapter's getCount, so
                                // which item shows first depends on how that adapter counts the
                                // appended hint.
                                reasonSpinner.setSelection(reasonsAdapter.getCount());
                            }
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    } catch (Exception e) {
                        // Any parsing failure is read again as a single-object error response:
                        // error code 504 gets the connection dialog, otherwise the server's
                        // message is shown, or the generic error when that message is null.
                        e.printStackTrace();
                        IpayResponseObject responseObject = jsonMapper.fromJson(response, IpayResponseObject.class);
                        IpayError ipayError = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {

                            // connection problem, show dialog
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));

                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else {
                    // Any HTTP status other than 200 gets the generic server error without reading
                    // the body.
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    private void bindViews() {
        viewContainer = (LinearLayout) findViewById(R.id.lytViewMobileEmail);
        editContainer = (LinearLayout) findViewById(R.id.lytEditMobileEmail);
        mobileView = (TextView) findViewById(R.id.tvMobileNo);
        emailView = (TextView) findViewById(R.id.tvEmail);
        sendButton = (TextView) findViewById(R.id.btnSend);
        mobileInput = (EditText) findViewById(R.id.etMobileNo);
        emailInput = (EditText) findViewById(R.id.etEmail);
        commentInput = (EditText) findViewById(R.id.etComment);
        reasonSpinner = (Spinner) findViewById(R.id.spnReason);
        mobileRadio = (RadioButton) findViewById(R.id.rbMobile);
        emailRadio = (RadioButton) findViewById(R.id.rbEmail);
        emailContainer = (LinearLayout) findViewById(R.id.lytEmail);
    }

    private void setupListeners() {

        // Hints appear only while a field is focused and empty and are cleared otherwise, so they
        // never show beside typed text.
        mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused && isEmptyEditText(mobileInput))
                    mobileInput.setHint(getString(R.string.enter_mobile_no));
                else
                    mobileInput.setHint("");
            }
        });


        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused && isEmptyEditText(emailInput)) {
                    emailInput.setHint(getString(R.string.enter_email));
                } else {
                    emailInput.setHint("");
                }
            }
        });

        // Nothing is sent unless every check in validateInput passes.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput())
                    submitContactRequest();
            }
        });


        if (!fromProfile) { // prepend 855 on mobile no. field if coming from no login

            mobileInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Any edit that leaves the text not starting with 855 replaces the whole field
                    // with 855 and moves the cursor to the end, e.g. deleting one digit of 855
                    // gives 85, which is reset to 855. The setText call fires this watcher again,
                    // but the new text starts with the prefix, so it stops there.
                    String text = mobileInput.getText().toString();
                    String cc = "855";
                    if (!text.startsWith(cc)) {
                        mobileInput.setText(cc);
                        Selection.setSelection(mobileInput.getText(), mobileInput.getText().length());
                    }
                }
            });

        }

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // In no-login mode the email radio is usable only while an email is typed;
                // clearing the field also unchecks it, so Email cannot stay the chosen method with
                // no address. In profile mode loadCustomerDetails sets the radio instead.
                if(!fromProfile){
                    if (isEmptyEditText(emailInput)) {
                        emailRadio.setChecked(false);
                        emailRadio.setEnabled(false);
                    } else
                        emailRadio.setEnabled(true);
                }


            }
        });

    }

    /**
     * Profile mode shows the read-only container and starts the customer and reason loads side by
     * side. No-login mode shows the editable fields, seeds the 855 prefix the mobile watcher
     * expects, and loads reasons only from the callback of refreshNoLoginToken, whatever its
     * status, because the reason request uses the no-login token.
     */
    private void initForm() {
        if (fromProfile) {
            loadCustomerDetails(AppContext.getConfig().getCustomerNo());
            viewContainer.setVisibility(View.VISIBLE);
            editContainer.setVisibility(View.GONE);
            loadContactReasons();
        } else {
            editContainer.setVisibility(View.VISIBLE);
            viewContainer.setVisibility(View.GONE);

            mobileInput.setText("855");
            Selection.setSelection(mobileInput.getText(), mobileInput.getText().length());

            refreshNoLoginToken(new ResponseListener() {
                @Override
                public void onRequestComplete(String response, int statusCode) {
                    loadContactReasons();
                }

            });
        }
    }

    /**
     * Builds the request from the read-only views in profile mode or from the edit fields
     * otherwise; email is set only when non-empty, so a missing address stays unset rather than
     * becoming an empty string. It expects validateInput to have passed, since it reads the
     * selected reason without a null check.
     */
    private void submitContactRequest() {
        ContactIpayRequest contactIpayRequest = new ContactIpayRequest();

        if (fromProfile) {
            contactIpayRequest.setPhoneNumber(getTextViewValue(mobileView));
            if (!isEmptyTextView(emailView))
                contactIpayRequest.setEmail(getTextViewValue(emailView));
        } else {
            contactIpayRequest.setPhoneNumber(getEditTextValue(mobileInput));
            if (!isEmptyEditText(emailInput))
                contactIpayRequest.setEmail(getEditTextValue(emailInput));
        }

        contactIpayRequest.setReason(reasonSpinner.getSelectedItem().toString());
        contactIpayRequest.setComment(isEmptyEditText(commentInput) ? "" : getEditTextValue(commentInput));

        // The method is sent as the literal Mobile or Email; validateInput has already required
        // one of the radios to be checked.
        if (mobileRadio.isChecked())
            contactIpayRequest.setContactMethod("Mobile");
        else if (emailRadio.isChecked())
            contactIpayRequest.setContactMethod("Email");

        String URL = AppContext.getConfig().getContactIpayUrl();
        String token = fromProfile ? DeviceInfo.getAuthToken(this) : AppContext.getConfig().getNoLoginToken();

        showProgress(true);
        AppContext.getNetworkClient(ActSubmitContactDetails.this).sendPostRequest(contactIpayRequest, URL, token, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject responseObject = jsonMapper.fromJson(response, IpayResponseObject.class);

                    // The success dialog carries 1059 in no-login mode and 1029 in profile mode,
                    // the same values onActivityResult maps to openMainScreen and
                    // openHomeOrPending.
                    if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                        if (!fromProfile)
                            showErrorIfSessionActive(getString(R.string.success), "", DialogType.SUCCESS, 1059, getString(R.string.err_continue));
                        else {
                            showErrorIfSessionActive(getString(R.string.success), "", DialogType.SUCCESS, 1029, getString(R.string.err_continue));
                        }
                    } else {
                        // A 200 response with a failure code holds an error object: error code 504
                        // gets the connection dialog, otherwise the server's message is shown, or
                        // the generic error when that message is null.
                        IpayError ipayError = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {

                            // connection problem, show dialog
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 0, getString(R.string.close));

                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Checks stop at the first failure, which sets a field error or shows a dialog and returns
     * false. In no-login mode the mobile number must be present, at least 8 characters and digits
     * only (e.g. 8551234 has 7 and fails), and a typed email must pass isValidEmail, while an
     * empty one is allowed. Both modes then need a real reason, a comment of at least 5 characters
     * and a checked contact method.
     */
    private boolean validateInput() {

        if (!fromProfile) {
            if (isEmptyEditText(mobileInput)) {
                mobileInput.setError(getString(R.string.please_enter_your_mobile_number));
                mobileInput.requestFocus();
                return false;
            } else if (getEditTextValue(mobileInput).length() < 8 || !getEditTextValue(mobileInput).matches("[0-9]+")) {
                mobileInput.setError(getString(R.string.error_invalid_mobile));
                mobileInput.requestFocus();
                return false;
            } else if (!isEmptyEditText(emailInput) && !isValidEmail(getEditTextValue(emailInput))) {
                emailInput.setError(getString(R.string.error_invalid_email));
                emailInput.requestFocus();
                return false;
            }
        }

        // no reason loaded yet counts as no reason selected
        if (reasonSpinner.getSelectedItem() == null || reasonSpinner.getSelectedItem().toString().trim()
                .equalsIgnoreCase(getString(R.string.hint_select_reason))) {
            showError(getString(R.string.error), getString(R.string.err_select_ipay_contact_reason), DialogType.ERROR, getString(R.string.close));
            return false;
        } else if (isEmptyEditText(commentInput)) {
            showError(getString(R.string.error), getString(R.string.err_enter_comment), DialogType.ERROR, getString(R.string.close));
            return false;
        } else if (getEditTextValue(commentInput).length() < 5) {
            showError(getString(R.string.error), getString(R.string.err_comment_length), DialogType.ERROR, getString(R.string.close));
            return false;
        } else if (!mobileRadio.isChecked() && !emailRadio.isChecked()) {
            showError(getString(R.string.error), getString(R.string.err_select_preferred_method_of_contact), DialogType.ERROR, getString(R.string.close));
            return false;
        }
        return true;
    }

    /**
     * Fetches the customer by appending the id to the customer URL and fills the read-only phone
     * and email. A customer without an email hides the email row, disables its radio and
     * preselects Mobile, so the contact method check in validateInput already passes.
     */
    public void loadCustomerDetails(String customerId) {

        String URL = AppContext.getConfig().getCustomerUrl() + customerId;
        String authToken = DeviceInfo.getAuthToken(this);

        showProgress(true);

        AppContext.getNetworkClient(ActSubmitContactDetails.this).sendGetRequest(null, URL, authToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject responseObject = jsonMapper.fromJson(response, IpayResponseObject.class);
                    boolean isSuccess = ResponseCode.success.matches(responseObject.getResponseCode());

                    // The inner object is turned into a string before the success check because
                    // both branches parse it, either as a Customer or as an error.
                    String responseValue = responseObject.getResponseObject().toString();
                    if (isSuccess) {
                        Customer customer = jsonMapper.fromJson(responseValue, Customer.class);
                        mobileView.setText(customer.getPhone());

                        if (customer.getEmail() == null || customer.getEmail().isEmpty()) {
                            emailContainer.setVisibility(View.GONE);
                            emailRadio.setEnabled(false);
                            mobileRadio.setChecked(true);
                        } else {
                            emailContainer.setVisibility(View.VISIBLE);
                            emailView.setText(customer.getEmail());
                            emailRadio.setEnabled(true);
                        }
                    } else {
                        IpayError ipayError = jsonMapper.fromJson(responseValue, IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {

                            // connection problem, show dialog
                             showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));

                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));

                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }  else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    /**
     * Only the left action bar icon triggers Back; every click is reported as handled.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Routes by request code when a screen returns: 1029 goes to openHomeOrPending, 1059 to
     * openMainScreen, and any other code only reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1029) {
            openHomeOrPending();
        } else if (requestCode == 1059) {
            openMainScreen();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_submit_contact_details);
        setupActionBar(getString(R.string.contact_ipay), R.drawable.back, true, 0, false);

        // Any non-blank customer number puts the screen in profile mode; this must be set before
        // setupListeners and initForm, which both branch on it.
        fromProfile = !isBlank(AppContext.getConfig().getCustomerNo());

        bindViews();
        setupListeners();
        initForm();
    }
}
