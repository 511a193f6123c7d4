/*
 * Lets the user ask a payer for money in USD, KHR or THB; the payer comes from the intent extras
 * name, upid and username. Tapping a currency button stores currencyType and fetches that
 * currency's minimum and maximum into amountLimits, which also puts the range into the amount
 * hint. The proceed button runs validateInput, then builds a RequestPayment and passes it to
 * submitRequest, which posts it to the selected wallet's URL. A successful post opens a success
 * dialog under request code 1029, and onActivityResult answers an OK result on that code by
 * calling openHomeOrPending.
 */
package kh.ipay.mobile.ui.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import api.ResponseListener;

import app.util.AmountFormatter;
import app.widget.AmountTextWatcher;

import device.DeviceInfo;

import dialog.DialogType;

import json.JsonMapper;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.notification.RequestPayment;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.share.RequestPaymentAmountLimits;
import kh.ipay.mobile.ui.common.ActCommon;

import network.RequestPriority;
import network.ResponseCode;

public class ActRequestPayment extends ActCommon {
    TextView proceedButton, cancelButton,amountLimitText;
    private EditText receiverNameInput, amountInput, remarkInput;
    Button usdButton, khrButton,thbButton;
    /**
     * Null until the limits reply for the current currency is parsed. loadAmountLimits clears it
     * before each fetch, so validateInput never checks an amount against another currency's range.
     */
    RequestPaymentAmountLimits amountLimits;
    TextInputLayout amountLayout;
    /**
     * Null until a currency button is tapped. validateInput stops while it is null, which keeps
     * the later currencyType.name() calls from running on null.
     */
    protected CurrencyTypes currencyType=null;
    /**
     * Fetches the min/max amount for the selected currency into amountLimits, which validateInput
     * reads. Requires currencyType to be set, so it is only called from clickCurrencyType after a
     * currency is assigned, or from validateInput after the currency check while limits are missing.
     */
    private void loadAmountLimits() {

        // The currency goes in as a query parameter under its enum name, for example
        // ...?currencyType=KHR.
        String url = app.getSession().getRequestPaymentUrl()+"?currencyType="+currencyType.name();
        // Captured before the call so the callback can tell whether the user switched currency
        // while the request was in flight.
        final CurrencyTypes requestedCurrency = currencyType;
        amountLimits = null;

        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);
        app.getApi(this).get(null,url,  deviceId,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String output, int statusCode) {

                        showProgress(false);
                        // A reply for a currency that is no longer selected is dropped.
                        if (requestedCurrency != currencyType) {
                            return;
                        }
                        String errorString = "";
                        JsonMapper jsonMapper = new JsonMapper();
                        IpayResponseObject result = jsonMapper.fromJson(output, IpayResponseObject.class);
                        // Only a success code carries the limits; any other code gets the generic
                        // server error below.
                        if (ResponseCode.success.matches(result.getResponseCode())) {
                            try {
                                // The limits arrive as a nested response object, so it is turned
                                // back into a string and mapped a second time.
                                amountLimits = jsonMapper.fromJson(result.getResponseObject().toString(), RequestPaymentAmountLimits.class);


                                // The range is shown in the hint, with each bound passed through
                                // AmountFormatter.format, for example "Amount (USD <min> - USD
                                // <max>)".
                                amountLayout.setHint(getString(R.string.amount)+" ("+currencyType.name()+" "+AmountFormatter.format(amountLimits.getMinimum())+" - "+currencyType.name()+" "+AmountFormatter.format(amountLimits.getMaximum())+")");
                            }catch (Exception ex){
                                ex.printStackTrace();
                                // When the response object can't be read as limits it is read as
                                // an IpayError instead. If mapping the limits threw, amountLimits
                                // stays null, so the next proceed tap starts a new fetch.
                                IpayError ipayError = jsonMapper.fromJson(result.getResponseObject().toString(), IpayError.class);
                                // Error code 504 is treated as a lost connection and gets the
                                // connection dialog; otherwise the server's message is shown, or a
                                // generic error if there is none.
                                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                    errorString = getString(R.string.error_internet_connection);
                                    showErrorIfSessionActive(getString(R.string.oops), errorString, DialogType.CONNECTION, 504, getString(R.string.close));
                                } else {

                                    if(ipayError.getErrorMessage()!=null) {
                                        errorString = ipayError.getErrorMessage();
                                        showErrorIfSessionActive(getString(R.string.error), errorString, DialogType.ERROR, 504, getString(R.string.close));
                                    }
                                    else
                                    {
                                        errorString = getString(R.string.error_server);
                                        showErrorIfSessionActive(getString(R.string.error), errorString, DialogType.ERROR, 504, getString(R.string.close));
                                    }

                                }
                            }


                        } else {
                            errorString = getString(R.string.error_server);
                            showErrorIfSessionActive(getString(R.string.error), errorString, DialogType.ERROR, 504, getString(R.string.close));
                        }

                    }
                });
    }

    /**
     * Posts the request to the payment-request URL of the wallet selected in the session.
     */
    private void submitRequest(RequestPayment requestPayment){

        // The target URL depends on the wallet selected in the session when the request is sent.
        int walletIndex = app.getSession().getSelectedWalletIndex();
        String paymentRequestUrl = app.getSession().getPaymentRequestUrl(walletIndex);
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);
        // Disabled while the post is in flight so repeated taps can't send the request twice; the
        // callback turns it back on first, whatever the outcome.
        proceedButton.setEnabled(false);

        app.getApi(this).post(requestPayment,paymentRequestUrl,  deviceId,
                new ResponseListener() {
                    @Override
                    public void onRequestComplete(String output, int statusCode) {
                        showProgress(false);
                        proceedButton.setEnabled(true);
                        String errorString = "";
                        // Only a 200 statusCode has its body parsed. Anything else goes straight
                        // to the generic server error.
                        if (statusCode==200) {
                            JsonMapper jsonMapper = new JsonMapper();
                            IpayResponseObject result = jsonMapper.fromJson(output, IpayResponseObject.class);
                            if (ResponseCode.success.matches(result.getResponseCode())) {
                                // The dialog's request code 1029 is the one onActivityResult
                                // watches for before calling openHomeOrPending.
                                showErrorIfSessionActive(getString(R.string.success),getString(R.string.request_money_success),DialogType.SUCCESS,1029,"Done");
                            }else{

                                // A failed response carries an IpayError inside its response
                                // object; error code 504 means a connection problem.
                                IpayError ipayError = jsonMapper.fromJson(result.getResponseObject().toString(), IpayError.class);

                                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                    errorString = getString(R.string.error_internet_connection);
                                    showErrorIfSessionActive(getString(R.string.oops), errorString, DialogType.CONNECTION, 504, getString(R.string.close));
                                } else {

                                    // Unlike the 504 case, these go through showError, which takes
                                    // no request code.
                                    if(ipayError.getErrorMessage()!=null) {
                                        errorString = ipayError.getErrorMessage();
                                        showError(getString(R.string.error), errorString, DialogType.ERROR, getString(R.string.close));
                                    }
                                    else
                                    {
                                        errorString = getString(R.string.error_server);
                                        showError(getString(R.string.error), errorString, DialogType.ERROR, getString(R.string.close));
                                    }

                                }

                            }

                        }else {
                            errorString = getString(R.string.error_server);
                            showError(getString(R.string.error), errorString, DialogType.ERROR, getString(R.string.close));
                        }
                    }
                },RequestPriority.NORMAL);
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure: payer name, currency,
     * amount present, limits loaded, then the minimum and the maximum. A missing amount or a
     * broken bound puts the error on the amount field and moves focus there.
     */
    private boolean validateInput() {

        // onCreate fills the payer name from the intent and disables the field, so this fails only
        // when the name extra was missing or blank.
        if ((receiverNameInput.getText() == null) || (receiverNameInput.getText().toString().trim().length() < 1)) {
            receiverNameInput.setError(getString(R.string.payer_name_required));
            return false;
        }

        // Must run before the amount checks, because loadAmountLimits and the error texts below
        // read currencyType.
        if(currencyType==null)
        {
            showError(getString(R.string.error), getString(R.string.please_select_currency), DialogType.ERROR, getString(R.string.close));
            return false;
        }

        if ((amountInput.getText() == null) || (amountInput.getText().toString().trim().length() < 1)) {
            amountInput.setError(getString(R.string.requesting_amount_required));
            amountInput.requestFocus();
            return false;
        }else{

            // The text may contain commas, which are removed before parsing; for example
            // "1,250.50" becomes "1250.50".
            String strAmount = AmountTextWatcher.stripCommas(amountInput.getText().toString());

            // If the limits aren't loaded yet (the fetch is still running or it failed), a new
            // fetch starts and this tap is rejected. The user has to tap proceed again once the
            // hint shows the range.
            if (amountLimits == null) {
                loadAmountLimits();
                return false;
            }


            // The bounds arrive as strings and are compared as doubles, and both ends are allowed.
            // With limits 1 and 500, an amount of 500 passes and 500.01 fails.
            if(Double.parseDouble(strAmount)<Double.parseDouble(amountLimits.getMinimum()))
            {
                amountInput.setError(getString(R.string.requesting_amount_minimum)+" "+currencyType+" "+amountLimits.getMinimum());
                amountInput.requestFocus();
                return false;
            }else if(Double.parseDouble(strAmount)>Double.parseDouble(amountLimits.getMaximum()))
            {
                amountInput.setError(getString(R.string.requesting_amount_maximum)+" "+currencyType+" "+amountLimits.getMaximum());
                amountInput.requestFocus();
                return false;
            }


        }
        return true;
    }

    public boolean actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                finish();
                break;
        }
        return true;
    }
    /**
     * Stores the tapped currency and shows its button as selected (clicked drawable, white text),
     * resetting the other two buttons. It reloads the limits every time, even when the same
     * currency is tapped again.
     */
    public void clickCurrencyType(View v) {
        switch (v.getId()) {
            case R.id.btnCurUsd:
                currencyType= CurrencyTypes.USD;
                usdButton.setBackgroundResource(R.drawable.btn_grey_clicked);
                thbButton.setBackgroundResource(R.drawable.btn_grey);
                khrButton.setBackgroundResource(R.drawable.btn_grey);
                usdButton.setTextColor(getResources().getColor(R.color.white));
                thbButton.setTextColor(getResources().getColor(R.color.black));
                khrButton.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.btnCurKhr:
                currencyType= CurrencyTypes.KHR;
                khrButton.setBackgroundResource(R.drawable.btn_grey_clicked);
                thbButton.setBackgroundResource(R.drawable.btn_grey);
                usdButton.setBackgroundResource(R.drawable.btn_grey);

                khrButton.setTextColor(getResources().getColor(R.color.white));
                thbButton.setTextColor(getResources().getColor(R.color.black));
                usdButton.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.btnCurThb:
                currencyType= CurrencyTypes.THB;
                thbButton.setBackgroundResource(R.drawable.btn_grey_clicked);
                usdButton.setBackgroundResource(R.drawable.btn_grey);
                khrButton.setBackgroundResource(R.drawable.btn_grey);

                thbButton.setTextColor(getResources().getColor(R.color.white));
                usdButton.setTextColor(getResources().getColor(R.color.black));
                khrButton.setTextColor(getResources().getColor(R.color.black));
                break;

        }

        loadAmountLimits();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1029 is the request code of the success dialog opened by submitRequest.
        if ((requestCode == 1029) && (resultCode == RESULT_OK)) {
            openHomeOrPending();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_request_payment);

        hideKeyboardPopupOnStartingUI(findViewById(R.id.actRequestPayment));

        setupActionBar(getResources().getString(R.string.request_money), R.drawable.back, true, 0, false);

        receiverNameInput = (EditText) findViewById(R.id.etReceiverName);
        amountInput = (EditText) findViewById(R.id.etRequestingAmount);
        remarkInput = (EditText) findViewById(R.id.etRequestRemark);

        proceedButton = (TextView) findViewById(R.id.btnRequestProceed);
        cancelButton = (TextView) findViewById(R.id.btnRequestCancel);
        amountLimitText=(TextView)findViewById(R.id.tvAmountLimit);

        usdButton=(Button)findViewById(R.id.btnCurUsd);
        khrButton=(Button)findViewById(R.id.btnCurKhr);
        thbButton=(Button)findViewById(R.id.btnCurThb);

        amountLayout=(TextInputLayout)findViewById(R.id.lytReqAmount);


        // The limits are shown in the amount hint rather than in this text view.
        amountLimitText.setVisibility(View.GONE);

        // upid and username are captured by the proceed listener below and sent as the payer's
        // identity.
        String name = getIntent().getStringExtra("name");
        String upid = getIntent().getStringExtra("upid");
        String username= getIntent().getStringExtra("username");

        receiverNameInput.setText(name);
        receiverNameInput.setEnabled(false);


        // Formats the amount while it is typed; validateInput and the request builder remove its
        // commas before parsing.
        amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (validateInput()) {

                    RequestPayment requestPayment = new RequestPayment();
                    // The requester is the session user and the payer is the contact passed in
                    // through the intent.
                    requestPayment.setRequestUpId(app.getSession().getUpId());
                    requestPayment.setPayerUpId(upid);
                    requestPayment.setPayerUserName(username);
                    requestPayment.setCurrencyType(currencyType.name());
                    // The amount sent is the same comma-stripped text that validateInput just
                    // checked against the limits.
                    requestPayment.setRequestAmount(Double.valueOf(AmountTextWatcher.stripCommas(amountInput.getText().toString())));
                    // A blank remark is sent as null rather than an empty string; any other remark
                    // is sent trimmed.
                    requestPayment.setRemark((remarkInput.getText() != null) && !remarkInput.getText().toString().trim().isEmpty() ? remarkInput.getText().toString().trim() : null);

                    submitRequest(requestPayment);
                }
            }
        });
    }
}
