package kh.ipay.mobile.ui.merchant;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;
import device.DeviceInfo;
import network.RequestPriority;
import network.ResponseCode;
import dialog.DialogType;
import api.ResponseListener;
import callback.ActionCallback;
import app.util.AmountFormatter;
import app.merchant.MerchantType;

import java.text.MessageFormat;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bill24.Bill24OutstandingResponse;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.FundTransferPaymentRequest;
import kh.ipay.mobile.models.merchant.PaymentSecureRequest;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.payment.FtExternalTImeChek;
import kh.ipay.mobile.models.serverentity.FeesResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.serverentity.PaymentResponse;
import kh.ipay.mobile.ui.common.ActCommon;

/**
 * Shared payment-screen logic that merchant payment activities extend: fee lookup, the
 * amount-range check, the confirmation lock-down, invoice display and the success popup. Its
 * behaviour branches on paymentType throughout.
 */
public class ActPaymentCommon extends ActCommon {

    Button khrButton;

    RelativeLayout layoutFavorite;
    TextView nicknameView;
    public MerchantType paymentType;
    Button submitButton;
    Button editButton;
    LinearLayout favLabelLayout;
    EditText accountInput2;
    Spinner bankSpinner;
    EditText accountNumberField;
    EditText amountInput;
    EditText accountInput;
    private String currency;


    int selectedIndex;

    int bankIndex;
    /**
     * Inclusive bounds read by validateAmountRange. Both must be set before that check runs,
     * because they are unboxed for the comparison.
     */
    private Double minAmount;
    private Double maxAmount;
    boolean customerRequired;
    boolean feeEnabled;
    /**
     * Fee text as returned by the fee lookup. It is stored only when a non-zero fee goes to the
     * summary, and is later formatted for the invoice view.
     */
    private String feeAmount;
    private String totalOutstanding;
    Boolean accountsLoaded;
    private int errorCode;
    private boolean additionalApiFlag;
    protected CurrencyTypes currencyType;
    private String paymentToken;

    private Bill24OutstandingResponse bill24OutstandingResponse;
    private boolean isDirty = false;
    private boolean hasRefeId;
    private TransactionType transactionType;
    int merchantId;
    int accStatus;
    boolean confirmed;


    /**
     * Asks the server for the fee on this request and routes by the answer. A zero fee submits
     * straight away. A non-zero fee opens the service-fee dialog, or stores the fee and opens the
     * summary. Status 0 is reported as a timeout, and any status outside 200–202 as a server
     * error.
     */
    private void checkTransactionFee(final PaymentSecureRequest request) {
        showProgress(true);
        String sessionId = app.getUserSession().getSessionId();
        String deviceId = DeviceInfo.getDeviceId(this);
        // Either flag selects the secure fee endpoint, which also carries paymentToken under the
        // "paymentToken" key. Otherwise the plain endpoint is called without it.
        if (feeEnabled || customerRequired) {
            app.getApiService(this).getSecureTransactionFee(request, sessionId, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String result, int statusCode) {
                    showProgress(false);
                    if (statusCode == 200 || statusCode == 202 ||
                            statusCode == 201) {
                        JsonMapper jsonMapper = new JsonMapper();
                        IpayResponseObject responseObject = jsonMapper.fromJson(result, IpayResponseObject.class);
                        try {
                            ResponseCode responseCode = ResponseCode.success;
                            if (responseCode.matches(responseObject.getResponseCode())) {
                                FeesResponse feesResponse = jsonMapper.fromJson(responseObject.getResponseObject().toString(), FeesResponse.class);
                                // A fee that is not numeric throws here. The catch block below
                                // then rereads the same payload as an error object.
                                if (Double.parseDouble(feesResponse.getTransactionFee()) == 0) {
                                    submitSecurePayment(request);
                                } else {
                                    if (!feeEnabled && !customerRequired) {
                                        showServiceFeeDialog(feesResponse.getTransactionFee(), request);
                                    } else {
                                        feeAmount = feesResponse.getTransactionFee();
                                        showPaymentSummary(ActPaymentCommon.this, 0);
                                    }
                                }
                                return;
                            }
                            IpayError error = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                            // Error 148 clears the stored device data, registers the device again
                            // and retries through submitRePayment. The submit button is re-enabled
                            // only after this check, so it stays disabled during the retry.
                            if (error.getErrorCode().equalsIgnoreCase("148")) {
                                app.getDeviceStore().clear();
                                registerDevice(new ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        submitRePayment();
                                    }
                                });
                                return;
                            }
                            submitButton.setEnabled(true);
                            if (error.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                return;
                            }

                            if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                return;
                            }
                            showError(getString(R.string.error), getString(R.string.transaction_failed), DialogType.ERROR, getString(R.string.close));
                            return;
                        } catch (Exception e) {
                            submitButton.setEnabled(true);

                            IpayError ipayError = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                            if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                return;
                            }

                            if (ipayError.getErrorMessage() != null) {

                                showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                return;
                            }
                        }
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    } else if (statusCode == 0) {
                        submitButton.setEnabled(true);
                        showError(getString(R.string.error), getString(R.string.request_timeout), DialogType.ERROR, getString(R.string.close));
                    } else {
                        submitButton.setEnabled(true);
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                }
            }, RequestPriority.NORMAL, paymentToken, "paymentToken");
        } else {
            app.getApiService(this).getTransactionFee(request, sessionId, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String result, int statusCode) {
                    showProgress(false);
                    if (statusCode == 200 || statusCode == 202 ||
                            statusCode == 201) {
                        JsonMapper jsonMapper = new JsonMapper();
                        IpayResponseObject responseObject = jsonMapper.fromJson(result, IpayResponseObject.class);
                        try {
                            ResponseCode responseCode = ResponseCode.success;
                            if (responseCode.matches(responseObject.getResponseCode())) {
                                FeesResponse feesResponse = jsonMapper.fromJson(responseObject.getResponseObject().toString(), FeesResponse.class);
                                if (Double.parseDouble(feesResponse.getTransactionFee()) == 0) {
                                    submitSecurePayment(request);
                                } else {
                                    if (!feeEnabled && !customerRequired) {
                                        showServiceFeeDialog(feesResponse.getTransactionFee(), request);
                                    } else {
                                        feeAmount = feesResponse.getTransactionFee();
                                        showPaymentSummary(ActPaymentCommon.this, 0);
                                    }
                                }
                                return;
                            }
                            IpayError error = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                            if (error.getErrorCode().equalsIgnoreCase("148")) {
                                app.getDeviceStore().clear();
                                registerDevice(new ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        submitRePayment();
                                    }
                                });
                                return;
                            }
                            submitButton.setEnabled(true);
                            if (error.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                return;
                            }

                            if (error.getErrorMessage() != null) {

                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                return;
                            }
                            showError(getString(R.string.error), getString(R.string.transaction_failed), DialogType.ERROR, getString(R.string.close));
                            return;
                        } catch (Exception e) {
                            submitButton.setEnabled(true);

                            IpayError ipayError = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                            if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                return;
                            }

                            if (ipayError.getErrorMessage() != null) {

                                showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                return;
                            }
                        }
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    } else if (statusCode == 0) {
                        submitButton.setEnabled(true);
                        showError(getString(R.string.error), getString(R.string.request_timeout), DialogType.ERROR, getString(R.string.close));
                    } else {
                        submitButton.setEnabled(true);
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                }
            }, RequestPriority.NORMAL);
        }

    }


    /**
     * Locks the form once a saved entry is confirmed. Utility merchants lock the account field
     * only when additionalApiFlag is off. Fund transfers lock both account fields and the bank
     * spinner. Other types keep their inputs editable.
     */
    private void showConfirmation(String label) {
        layoutFavorite.setVisibility(View.VISIBLE);
        favLabelLayout.setVisibility(View.GONE);
        nicknameView.setText(label);
        editButton.setText(getString(R.string.edit));
        errorCode = 2;
        if (paymentType == MerchantType.Utility_merchant && !additionalApiFlag) {
            accountInput.setEnabled(false);
        } else if (paymentType == MerchantType.Fund_transfer) {
            accountInput2.setEnabled(false);
            accountNumberField.setEnabled(false);
            bankSpinner.setEnabled(false);
        }
        // This replaces any earlier click handler on the edit button.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }


    /**
     * Opens the success popup. Its outcome comes back through onActivityResult with request code
     * 1028.
     */
    private void openSuccessPopup(String amount, String label, String currencyType, PaymentResponse paymentResponse) {
        Intent intent = new Intent(this, ActPaymentSuccessPopUp.class);
        // The "currency" extra is taken from the currencyType field, not from the parameter of the
        // same name.
        intent.putExtra("currency", this.currencyType.name());
        intent.putExtra("amount", currencyType);

        if (paymentType == MerchantType.Normal_merchant) {
            intent.putExtra("isMerchant", true);
            // After a confirmation the merchant id is replaced by the "refeId" extra, which
            // defaults to 0 when absent.
            if (confirmed) {
                merchantId = getIntent().getIntExtra("refeId", 0);
            }
            intent.putExtra("merId", merchantId);
            intent.putExtra("txnId", paymentResponse.getTransactionId());

        } else {
            intent.putExtra("isMerchant", false);
        }
        if (label != null) {
            intent.putExtra("isBill", "Y");
        }
        if (amount != null) {
            intent.putExtra("isFav", "Y");

        }

        // A blank or whitespace-only transaction id is left out. For normal merchants the id was
        // already added above, so the extra ends up the same either way.
        if (paymentResponse.getTransactionId() != null && !paymentResponse.getTransactionId().trim().isEmpty()) {
            intent.putExtra("txnId", paymentResponse.getTransactionId());
        }
        startActivityForResult(intent, 1028);
    }

    /**
     * Returns true when the amount is out of range, so true means the amount is rejected. Utility
     * merchants are checked only when hasRefeId is set. Loan-against-FD repayments are never
     * checked. Every other type is always checked. Bounds are inclusive: with min 100 and max
     * 5000, 100 and 5000 pass and 99.99 fails.
     */
    private boolean validateAmountRange(CurrencyTypes currency, double amount) {
        if (((paymentType == MerchantType.Utility_merchant && hasRefeId)
                || (paymentType != MerchantType.Utility_merchant && paymentType != MerchantType.Loan_against_FD_repayment))
                && (amount < minAmount || amount > maxAmount)) {
            String error = getString(R.string.min_amount) + " " + currency.name()+" "+AmountFormatter.format(String.valueOf(minAmount)) + "- " + currency.name() + " " + AmountFormatter.format(String.valueOf(maxAmount));
            // An editable amount field shows the message inline. A locked field cannot show it, so
            // a dialog is used instead.
            if (amountInput.isEnabled()) {
                amountInput.setError(error);
            } else {
                showError(getString(R.string.error), error, DialogType.ERROR, getString(R.string.close));
            }
            amountInput.requestFocus();
            return true;
        }
        return false;
    }



    /**
     * Fills the invoice block only when an outstanding-bill response is present, and does nothing
     * otherwise.
     */
    private void populateInvoiceDetails() {
        if (bill24OutstandingResponse != null) {
            TextView lblInvoiceNo = findViewById(R.id.lblInvoiceNo);
            TextView tvInvoiceNumber = findViewById(R.id.tvInvoiceNumber);
            TextView lblAmount = findViewById(R.id.lblAmount);
            TextView tvBanhjiAmount = findViewById(R.id.tvBanhjiAmount);
            LinearLayout lytFeeAmount = findViewById(R.id.lytFeeAmount);
            TextView tvFeeAmount = findViewById(R.id.tvFeeAmount);
            LinearLayout lytTotalOutstanding = findViewById(R.id.lytTotalOutstanding);
            TextView tvTotalOutstanding = findViewById(R.id.tvTotalOutstanding);
            TextView tvDueDate = findViewById(R.id.tvDueDate);
            lblInvoiceNo.setText(getIntent().getStringExtra("label_text"));
            tvInvoiceNumber.setText(accountInput.getText().toString());
            lblAmount.setText(getResources().getString(R.string.invoice_amount));
            // The invoice amount must be a currency and a number separated by one space. The
            // second token has its commas stripped before formatting, so "USD 1,250.50" becomes
            // "1250.50". A value with no space throws here.
            tvBanhjiAmount.setText(MessageFormat.format("{0} {1}", bill24OutstandingResponse.getCurrency(), AmountFormatter.format(bill24OutstandingResponse.getInvoiceAmount().split(" ")[1].replaceAll(",", ""))));
            lytFeeAmount.setVisibility(View.VISIBLE);
            // Fee and total use this screen's currency field, while the invoice line above uses
            // the currency from the response.
            tvFeeAmount.setText(MessageFormat.format("{0} {1}", currency, AmountFormatter.format(feeAmount)));
            lytTotalOutstanding.setVisibility(View.VISIBLE);
            tvTotalOutstanding.setText(MessageFormat.format("{0} {1}", currency, AmountFormatter.format(totalOutstanding)));
            tvDueDate.setText(bill24OutstandingResponse.getDueDate());
        }
    }
    private boolean isScheduled;


    /**
     * Asks the server whether a fund transfer can run now. "Y", in any case, submits the request.
     * Any other answer shows the time popup, which receives the request.
     */
    private void checkFundTransferEligibility(final FundTransferPaymentRequest request) {
        String sessionToken = app.getUserSession().getSessionToken();
        String deviceToken = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiService(app.getBaseContext()).checkFundTransferTime(null, sessionToken, deviceToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                // Only 200 counts as success here, unlike the fee lookup, which also accepts 201
                // and 202.
                if (responseCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                    if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                        FtExternalTImeChek ftExternalTImeChek = mapper.fromJson(responseObject.getResponseObject().toString(), FtExternalTImeChek.class);
                        if (ftExternalTImeChek.getIsTxnPossible().equalsIgnoreCase("Y")) {
                            submitSecureRequest(request);
                        } else {
                            showFtTimePopup(ftExternalTImeChek,request);
                        }
                    } else {
                        IpayError error1 = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error1.getErrorCode().equalsIgnoreCase("504")) {
                            // This connection error passes 0 as its code, where the fee lookup
                            // passes 504.
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 0, getString(R.string.close));
                        } else {
                            if (error1.getErrorMessage() != null) {
                                showError(getString(R.string.error), error1.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.transaction_failed), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
                // The progress indicator is hidden last, after whichever branch has run.
                showProgress(false);
            }
        });
    }

}
