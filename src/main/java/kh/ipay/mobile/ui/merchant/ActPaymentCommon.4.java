package kh.ipay.mobile.ui.merchant;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import api.ResponseListener;
import app.merchant.MerchantType;
import app.payment.FundTransferForm;
import app.payment.GiftRecipientHeader;
import callback.ActionCallback;
import device.DeviceInfo;
import dialog.DialogType;
import json.JsonMapper;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.AccountValidationResponse;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.PaymentSecureRequest;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.serverentity.FeesResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import network.RequestPriority;
import network.ResponseCode;

/**
 * Base activity for merchant payment screens. It keeps the shared state for transfer options,
 * currency choice, account validation and the fee check run before submitting.
 */
public class ActPaymentCommon extends ActCommon {
    public MerchantType paymentType;

    protected FundTransferForm accountSettings;

    private String paymentToken;

    protected GiftRecipientHeader giftHelper;
    Boolean accountsLoaded;

    int merchantId;
    String benefName;

    String accountNumber;
    String accountNumberAlt;
    private String feeAmount;

    boolean isScheduled;
    private boolean fundTransferMode;

    boolean feeEnabled;
    boolean customerRequired;
    boolean rftEnabled;
    boolean fastEnabled;
    boolean bakongEnabled;
    private boolean confirmed;
    private boolean isDirty;

    private TransactionType transactionType;
    EditText accountNumberField;
    EditText accountInput2;
    EditText amountInput;

    ImageView statusIcon;
    ImageView checkIcon;
    ImageView pendingIcon;
    ImageView bakongIcon;
    Button closeButton;
    Button firstOptionButton;
    LinearLayout currencyLayout;
    Button fastButton;
    Button bakongButton;
    Button submitButton;
    Button usdButton;
    Button thbButton;
    Button khrButton;
    Bank selectedBank;

    int accStatus;
    int transactionLimit;

    private boolean feesLoaded;
    private int errorCode;


    /**
     * Switches the screen to the first transfer option. It turns on rftEnabled, clears fast and
     * bakong, and restyles the three option buttons to match.
     */
    private void showPaymentStep(boolean modified) {
        currencyLayout.setVisibility(View.VISIBLE);
        rftEnabled = true;
        fastEnabled = false;
        bakongEnabled = false;

        firstOptionButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
        firstOptionButton.setTextColor(getResources().getColor(R.color.white));

        fastButton.setBackground(getDrawable(R.drawable.background_selected));
        fastButton.setTextColor(getResources().getColor(R.color.dark_grey));

        bakongButton.setBackground(getDrawable(R.drawable.background_selected));
        bakongButton.setTextColor(getResources().getColor(R.color.dark_grey));

        checkIcon.setVisibility(View.GONE);
        pendingIcon.setVisibility(View.VISIBLE);

        bakongIcon.setVisibility(View.GONE);

        lockAccountFields();

        amountInput.setEnabled(true);
        usdButton.setEnabled(true);
        // On this step THB stays disabled while USD and KHR can be chosen.
        thbButton.setEnabled(false);
        khrButton.setEnabled(true);

        // After a modification, the other transfer options are locked so the choice cannot change.
        if (modified) {
            fastButton.setEnabled(false);
            bakongButton.setEnabled(false);
        }
        // Account validation runs only while fees have not been loaded.
        if (!feesLoaded) {
            validateAccount();

        }
    }

    /**
     * Enabling or disabling does not change visibility; visibility is handled separately in
     * initCurrencyButtons.
     */
    private void setCurrencyButtonsEnabled(boolean isEnabled) {
        usdButton.setEnabled(isEnabled);
        thbButton.setEnabled(isEnabled);
        khrButton.setEnabled(isEnabled);
    }

    private void initCurrencyButtons() {

        String currency = getStringExtraSafe(getIntent(), "currencies");

        // With no "currencies" extra, the buttons keep their current visibility and enabled state.
        if (currency != null ) {
            // All three are disabled and hidden first, so only the listed currencies become
            // usable.
            setCurrencyButtonsEnabled(false);
            khrButton.setVisibility(View.GONE);
            thbButton.setVisibility(View.GONE);
            usdButton.setVisibility(View.GONE);
            String[] c;
            // The extra is pipe-separated. For example, "USD|KHR" gives {"USD", "KHR"}, which
            // shows the USD and KHR buttons and keeps THB hidden.
            if (getIntent().getStringExtra("currencies").contains("|")) {
                c = getIntent().getStringExtra("currencies").split("\\|");
            } else {

                c = new String[]{getIntent().getStringExtra("currencies")};
            }
            for (String currency1 : c) {
                // Names are matched case-sensitively against the CurrencyTypes names, and unknown
                // entries are ignored.
                if (currency1.equals(CurrencyTypes.KHR.name())) {
                    khrButton.setEnabled(true);
                    khrButton.setVisibility(View.VISIBLE);
                }
                if (currency1.equals(CurrencyTypes.THB.name())) {
                    thbButton.setEnabled(true);
                    thbButton.setVisibility(View.VISIBLE);
                }
                if (currency1.equals(CurrencyTypes.USD.name())) {
                    usdButton.setEnabled(true);
                    usdButton.setVisibility(View.VISIBLE);
                }
            }
            // A currency is auto-selected only when there is exactly one, or when fees or a
            // customer are required. The first listed entry is the one picked, and only if it is
            // one of the three known names.
            if (c.length == 1 || (c.length > 1 && (feeEnabled || customerRequired))) {
                if (CurrencyTypes.KHR.name().equals(c[0])) {
                    clickCurrencyType(khrButton);
                } else if (CurrencyTypes.THB.name().equals(c[0])) {
                    clickCurrencyType(thbButton);
                } else if (CurrencyTypes.USD.name().equals(c[0])) {
                    clickCurrencyType(usdButton);
                }
            }
        }
    }

    private void selectCurrency(String currency) {
        Button currencyButton;
        // Matching here ignores case, unlike initCurrencyButtons. An unrecognised code returns
        // without changing the selection.
        if (currency.equalsIgnoreCase("USD")) {
            currencyButton = usdButton;
        } else if (currency.equalsIgnoreCase("THB")) {
            currencyButton = thbButton;
        } else if (currency.equalsIgnoreCase("KHR")) {
            currencyButton = khrButton;
        } else
            return;
        clickCurrencyType(currencyButton);
    }


    /**
     * Applies an account-validation response to the form. Only status "A" fills in the customer
     * name and enables submit.
     */
    private void validateAccount(String json) {
        JsonMapper mapper = new JsonMapper();
        IpayResponseObject response = mapper.fromJson(json, IpayResponseObject.class);
        // The payload is mapped before the response code is checked, so this runs for error
        // responses as well.
        AccountValidationResponse accountInfo = mapper.fromObject(response.getResponseObject(), AccountValidationResponse.class);
        if (ResponseCode.success.matches(response.getResponseCode())) {
            if ("A".equalsIgnoreCase(accountInfo.getStatus())) {
                accountInput2.setText(accountInfo.getCustomer_name());
                accountInput2.setEnabled(false);
                accountNumberField.setError(null);
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_success));
                submitButton.setEnabled(true);
                submitButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
            } else if ("I".equalsIgnoreCase(accountInfo.getStatus())) {

                accountInput2.setText("");
                accountInput2.setEnabled(false);
                accountNumberField.requestFocus();
                // && binds tighter than ||, so this reads (rftEnabled && accountNumber == null) ||
                // (bakongEnabled && accountNumberAlt == null). The field error shows only when the
                // active option's stored number is still null.
                if (rftEnabled && accountNumber == null || bakongEnabled && accountNumberAlt == null) {
                    accountNumberField.setError(getString(R.string.invalid_acc_number));
                }

                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_delete_bank_acc));
                submitButton.setEnabled(false);
                submitButton.setBackground(getDrawable(R.drawable.btn_grey));
            } else if ("EXPIRED".equalsIgnoreCase(accountInfo.getStatus())) {
                accountInput2.setText("");
                accountInput2.setEnabled(false);
                accountNumberField.requestFocus();
                if (rftEnabled && accountNumber == null || bakongEnabled && accountNumberAlt == null) {
                    accountNumberField.setError(getString(R.string.validation_limit_exceeded));
                }

                statusIcon.setVisibility(View.VISIBLE);

                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_delete_bank_acc));
                submitButton.setEnabled(false);
                submitButton.setBackground(getDrawable(R.drawable.btn_grey));
            } else {
                accountInput2.setText("");
                accountInput2.setEnabled(true);
                accountNumberField.requestFocus();
                if (rftEnabled && accountNumber == null || bakongEnabled && accountNumberAlt == null) {
                    accountNumberField.setError(getString(R.string.validation_limit_exceeded));
                }

                statusIcon.setVisibility(View.VISIBLE);

                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_delete_bank_acc));
                submitButton.setEnabled(true);
                submitButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
            }
        } else {
            IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
            // Error codes are compared as strings. "504" gets the connection dialog, and only
            // while the session is active.
            if (error.getErrorCode().equalsIgnoreCase("504")) {
                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
            } else if (error.getErrorMessage() != null) {
                accountNumberField.requestFocus();
                if (rftEnabled && accountNumber == null || bakongEnabled && accountNumberAlt == null) {
                    accountNumberField.setError(error.getErrorMessage());
                }
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_delete_bank_acc));
            } else {
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        }

    }

    // Asks the server for the transaction fee before the payment is submitted
    private void checkTransactionFees(final PaymentSecureRequest parameters) {

        showProgress(true);


        // The service id depends on the payment type. If paymentType is null or matches no case,
        // id is sent as initialised.
        String id = "";
        if (paymentType != null) {
            switch (paymentType) {
                case Normal_merchant:
                case Customer_payment:
                case Bill_Split:
                    id = app.getAccountConfig().getMerchantServiceId();
                    break;
                case Utility_merchant:
                    id = app.getAccountConfig().getUtilityServiceId();
                    break;
                case Fund_transfer:
                    // Outside fundTransferMode the fund-transfer id is used. Inside it,
                    // accountSettings must be set, and its useMerchantAccount flag picks the
                    // merchant id or the secondary id.
                    if (!fundTransferMode) {
                        id = app.getAccountConfig().getFundTransferServiceId();
                    } else {
                        if (accountSettings.useMerchantAccount) {
                            id = app.getAccountConfig().getMerchantServiceId();
                        } else
                            id = app.getAccountConfig().getSecondaryServiceId();
                    }
                    break;
                case Web_merchant:
                case Instrument_merchant:
                    id = app.getAccountConfig().getWebServiceId();
                    break;
                case Gift:
                    // giftHelper must be non-null for Gift payments.
                    if (giftHelper.useMerchantAccount) {
                        id = app.getAccountConfig().getMerchantServiceId();
                    } else
                        id = app.getAccountConfig().getSecondaryServiceId();
                    break;

            }
        }

        String imei = DeviceInfo.getDeviceId(this);

        // The fee request type depends on these flags. When either is set, the token variant is
        // used and paymentToken is sent under the key "paymentToken"; otherwise the plain fee call
        // is made without it.
        if (feeEnabled || customerRequired) {
            app.getApiClient(this).getPaymentFeesWithToken(parameters, id, imei, new ResponseListener() {
                @Override
                public void onRequestComplete(String json, int statusCode) {
                    // The spinner is hidden before any branching, so every outcome below clears
                    // it.
                    showProgress(false);
                    // Only 200, 201 and 202 are read as a body. Every other status re-enables
                    // submit and shows an error dialog.
                    if (statusCode == 200 || statusCode == 201 || statusCode == 202) {
                        JsonMapper mapper = new JsonMapper();
                        IpayResponseObject response = mapper.fromJson(json, IpayResponseObject.class);

                        try {
                            if (ResponseCode.success.matches(response.getResponseCode())) {
                                FeesResponse fees = mapper.fromJson(response.getResponseObject().toString(), FeesResponse.class);

                                // Any string that parses to zero, such as "0" or "0.00", skips the
                                // fee step and submits at once. A null or non-numeric fee throws,
                                // which lands in the catch below and is reported as an error.
                                if (Double.parseDouble(fees.getTransactionFee()) == 0.0)
                                    submitSecurePayment(parameters);
                                else if (feeEnabled || customerRequired) {
                                    feeAmount = fees.getTransactionFee();
                                    showPaymentSummary(ActPaymentCommon.this, 0);
                                } else
                                    showServiceFeeDialog(fees.getTransactionFee(), parameters);

                            } else {
                                IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                                // Error code 148 clears the session and registers the device
                                // again, then restarts with submitPayment(). The submit button is
                                // not re-enabled on this path.
                                if (error.getErrorCode().equalsIgnoreCase("148")) {
                                    app.getSession().clear();
                                    registerDevice(new ActionCallback() {
                                        @Override
                                        public void onDone() {

                                            submitPayment();

                                        }
                                    });

                                } else {

                                    submitButton.setEnabled(true);
                                    if (error.getErrorCode().equalsIgnoreCase("504")) {
                                        showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                    } else if (error.getErrorMessage() != null) {
                                        showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));

                                    } else {
                                        showError(getString(R.string.error), getString(R.string.transaction_failed), DialogType.ERROR, getString(R.string.close));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            submitButton.setEnabled(true);
                            IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                            if (error.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));

                            }
                        }

                    } else {
                        // Status 0 is treated as a timeout and gets its own message, separate from
                        // server errors.
                        if (statusCode == 0) {
                            submitButton.setEnabled(true);
                            showError(getString(R.string.error), getString(R.string.request_timeout), DialogType.ERROR, getString(R.string.close));
                        } else {
                            submitButton.setEnabled(true);
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }

                }
            }, RequestPriority.NORMAL, paymentToken, "paymentToken");
        } else {
            app.getApiClient(this).getPaymentFees(parameters, id, imei, new ResponseListener() {
                @Override
                public void onRequestComplete(String json, int statusCode) {
                    showProgress(false);
                    if (statusCode == 200 || statusCode == 201 || statusCode == 202) {
                        JsonMapper mapper = new JsonMapper();
                        IpayResponseObject response = mapper.fromJson(json, IpayResponseObject.class);

                        try {
                            if (ResponseCode.success.matches(response.getResponseCode())) {
                                FeesResponse fees = mapper.fromJson(response.getResponseObject().toString(), FeesResponse.class);

                                if (Double.parseDouble(fees.getTransactionFee()) == 0.0)
                                    submitSecurePayment(parameters);
                                else if (feeEnabled || customerRequired) {
                                    feeAmount = fees.getTransactionFee();
                                    showPaymentSummary(ActPaymentCommon.this, 0);
                                } else
                                    showServiceFeeDialog(fees.getTransactionFee(), parameters);

                            } else {
                                IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorCode().equalsIgnoreCase("148")) {
                                    app.getSession().clear();
                                    registerDevice(new ActionCallback() {
                                        @Override
                                        public void onDone() {

                                            submitPayment();

                                        }
                                    });

                                } else {

                                    submitButton.setEnabled(true);
                                    if (error.getErrorCode().equalsIgnoreCase("504")) {
                                        showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                    } else if (error.getErrorMessage() != null) {
                                        showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));

                                    } else {
                                        showError(getString(R.string.error), getString(R.string.transaction_failed), DialogType.ERROR, getString(R.string.close));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            submitButton.setEnabled(true);
                            IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                            if (error.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));

                            }
                        }

                    } else {
                        if (statusCode == 0) {
                            submitButton.setEnabled(true);
                            showError(getString(R.string.error), getString(R.string.request_timeout), DialogType.ERROR, getString(R.string.close));
                        } else {
                            submitButton.setEnabled(true);
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }

                }
            }, RequestPriority.NORMAL);
        }
    }

}
