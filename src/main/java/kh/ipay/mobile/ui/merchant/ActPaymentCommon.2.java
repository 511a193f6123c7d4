package kh.ipay.mobile.ui.merchant;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;
import java.util.ArrayList;
import java.util.List;

import api.ApiRequester;
import api.ResponseListener;
import app.merchant.MerchantType;
import app.payment.FundTransferForm;
import app.payment.FundTransferType;
import app.payment.GiftRecipientHeader;
import app.widget.AmountTextWatcher;
import device.DeviceInfo;
import dialog.DialogType;
import network.RequestPriority;
import network.ResponseCode;
import remark.RemarkDialog;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.AccountValidation;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.bank.TransactionBankAccountNumber;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.BakongAccountValidationResponse;
import kh.ipay.mobile.models.merchant.PaymentSecureRequest;
import kh.ipay.mobile.models.merchant.Purpose;
import kh.ipay.mobile.models.merchant.PurposeResponse;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.payment.PaymentSummary;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

/**
 * Shared payment flow for merchant, utility, loan, gift and fund-transfer screens: account
 * validation, the summary screen, endpoint choice and payer account loading.
 */
public class ActPaymentCommon extends ActCommon {

    EditText amountInput, remarkInput;
    protected GiftRecipientHeader giftHelper;
    protected FundTransferForm accountSettings;
    TextView payeeNameView;
    String logoUrl;
    TextView nicknameView;
    Spinner accountSpinner, bankSpinner;
    ImageView accountIcon;
    public MerchantType paymentType;
    ArrayList<AssociatedBankAccount> associatedAccounts;

    Button submitButton, firstOptionButton, fastButton, bakongButton;
    private TransactionType transactionType;
    EditText altAccountInput;
    private PurposeResponse purposeResponse;

    private RemarkDialog remarkDialog;
    private String paymentToken;
    private String emvData;
    private String paymentTitle;
    String kycStatus2,kycMessage2;
    private String feeAmount;
    private String totalOutstanding;
    String prefilledAccount;
    private String defaultAccountNumber;
    private String accFormat;
    private boolean fundTransferMode;
    String bankAccount;

    boolean customerRequired, feeEnabled;
    String transferType;
    protected CurrencyTypes currencyType;
    Bank selectedBank;
    boolean rftEnabled, bakongEnabled, fastEnabled;
    private boolean isDirty, feesLoaded, accountPreset;
    EditText accountInput, accountNumberField;
    RadioButton accountRadio, bakongRadio;
    LinearLayout cusAccountsLayout, externalBankLayout;
    RelativeLayout partnerLayout;
    String upid;
    String amount;

    Boolean accountsLoaded;
    Boolean isBankAccLoaded;
    int bankStatus, bankIndex;
    int accStatus;

    boolean confirmed;

    boolean firstOptionSelected;
    String kycMsg;

    int paymentState;
    private int selectedOption;

    /**
     * Picks the payee account before validation. A transaction_id extra (-1 means absent) makes
     * the server-side account for that transaction win. Otherwise prefilledAccount wins over the
     * typed accountNumber.
     */
    private void resolveAccountAndValidate(String accountNumber, String network, String bankCode, int bankId) {
        if (getIntent().getIntExtra("transaction_id", -1) != -1) {
            String url = app.getUrls().getTransactionBankAccountUrl(String.valueOf(getIntent().getIntExtra("transaction_id", -1)));
            String deviceId = DeviceInfo.getDeviceId(this);
            showProgress(true);
            app.getApiRequester(app.getBaseContext()).get(null, url, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String response, int responseCode) {
                    showProgress(false);
                    if (responseCode == 200) {
                        JsonMapper mapper = new JsonMapper();
                        IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                        if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                            String object = responseObject.getResponseObject().toString();
                            TransactionBankAccountNumber bankAccountNumber = mapper.fromJson(object, TransactionBankAccountNumber.class);
                            bankAccount = bankAccountNumber.getBankAccount();
                            validateAccountAndShowSummary(bankAccount, network, bankCode, bankId);
                        } else {
                            IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                            // Error code "504" is treated as a lost connection. It is reported
                            // only while the session is still active.
                            if (error.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops)
                                        , getString(R.string.error_internet_connection)
                                        , DialogType.CONNECTION
                                        , 504
                                        , getString(R.string.close));
                            } else if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error)
                                        , error.getErrorMessage()
                                        , DialogType.ERROR
                                        , getString(R.string.close));
                            } else {
                                showError(getString(R.string.error)
                                        , getString(R.string.error_server)
                                        , DialogType.ERROR
                                        , getString(R.string.close));
                            }
                        }
                    } else {
                        showError(getString(R.string.error)
                                , getString(R.string.error_server)
                                , DialogType.ERROR
                                , getString(R.string.close));
                    }
                }
            });
        } else {
            if (prefilledAccount != null) {
                validateAccountAndShowSummary(prefilledAccount, network, bankCode, bankId);
            } else {
                validateAccountAndShowSummary(accountNumber, network, bankCode, bankId);
            }
        }
    }

    /**
     * Validates the payee account. On success it builds the PaymentSummary and opens
     * ActPaymentSummary with request code 1032; the result comes back under that code.
     */
    private void validateAccountAndShowSummary(String enteredAccountNumber, String network, String bankCode, int bankId) {
        final String url = app.getUrls().getAccountValidationUrl();
        final String deviceId = DeviceInfo.getDeviceId(this);
        AccountValidation accValidation = new AccountValidation();
        accValidation.setBankCode(bankCode);
        accValidation.setNetwork(network);
        accValidation.setAccount(enteredAccountNumber);
        accValidation.setBankId(bankId);
        showProgress(true);
        app.getApiRequester(this).post(accValidation, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                showProgress(false);

                JsonMapper mapper = new JsonMapper();
                IpayResponseObject ipayResponseObject = mapper.fromJson(response, IpayResponseObject.class);
                if (responseCode == 200) {
                    // Parsed before the success check, so the response object is read even for
                    // non-success codes.
                    BakongAccountValidationResponse bakongAccountValidationResponse = mapper.fromJsonTree(ipayResponseObject.getResponseObject(), BakongAccountValidationResponse.class);
                    if (ResponseCode.success.matches(ipayResponseObject.getResponseCode())) {
                        kycStatus2 = bakongAccountValidationResponse.getKycStatus();
                        kycMessage2 = bakongAccountValidationResponse.getKycMessage();

                        PaymentSummary summary = new PaymentSummary();
                        summary.setLogo(logoUrl);
                        summary.setPaymentTitle(paymentTitle);
                        // With exactly one account the spinner is not set up, so the payer is
                        // taken directly from the list.
                        if (associatedAccounts.size() == 1) {
                            summary.setPayerBank(associatedAccounts.get(0).getBank());
                            summary.setPayerBankAcc(associatedAccounts.get(0).getAccountNo());
                            summary.setPayerBankAccName(associatedAccounts.get(0).getNickname());
                        } else {
                            // Matches the spinner text against nicknames. An account listed as "No
                            // nickname" has a null nickname and never matches, so the payer fields
                            // then stay unset.
                            String selectedAccount = accountSpinner.getSelectedItem().toString();
                            for (int i = 0; i < associatedAccounts.size(); i++) {
                                if (associatedAccounts.get(i).getNickname().equals(selectedAccount)) {
                                    summary.setPayerBank(associatedAccounts.get(i).getBank());
                                    summary.setPayerBankAcc(associatedAccounts.get(i).getAccountNo());
                                    summary.setPayerBankAccName(associatedAccounts.get(i).getNickname());
                                    break;
                                }
                            }
                        }
                        summary.setPaymentType(paymentType.name());
                        if (paymentType == MerchantType.Fund_transfer) {
                            summary.setPayeeName(bankSpinner.getSelectedItem().toString());
                            // The alternate account field holds the payee only when the Bakong
                            // option is chosen and RFT or Bakong is enabled.
                            if ((rftEnabled || bakongEnabled)&&bakongRadio.isChecked()) {
                                summary.setPayeeAccNo(altAccountInput.getText().toString());
                            } else {
                                summary.setPayeeAccNo(accountNumberField.getText().toString());
                            }
                        } else if (paymentType == MerchantType.Utility_merchant || paymentType == MerchantType.Loan_against_FD_repayment) {
                            summary.setPayeeName(payeeNameView.getText().toString());
                            summary.setPayeeAccNo(accountInput.getText().toString());
                        } else {
                            summary.setPayeeName(payeeNameView.getText().toString());
                            summary.setPayeeAccNo("");
                        }
                        summary.setCurrencyType(currencyType.name());
                        // Commas are removed before the amount is stored, e.g. "1,250.00" becomes
                        // "1250.00".
                        summary.setAmount(AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")));
                        // The fee is shown only for fee-enabled or customer-required payments.
                        // feeAmount must already be set on those paths.
                        if (feeEnabled || customerRequired) {
                            summary.setShouldShowFee(true);
                            summary.setFeeAmount(AmountTextWatcher.stripCommas(feeAmount.replace(",", "")));
                        }
                        // KYC details come from this validation reply and are copied only when a
                        // status was returned.
                        if (kycStatus2 != null) {
                            summary.setKycStatus(kycStatus2);
                            summary.setKycMessage(kycMessage2);
                        }
                        Intent intent = new Intent(ActPaymentCommon.this, ActPaymentSummary.class);
                        intent.putExtra("summary", summary);
                        startActivityForResult(intent, 1032);
                    }
                } else {
                    IpayError error = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                    if (error.getErrorCode().equalsIgnoreCase("504")) {
                        showErrorIfSessionActive(getString(R.string.oops)
                                , getString(R.string.error_internet_connection)
                                , DialogType.CONNECTION
                                , 504
                                , getString(R.string.close));
                    } else {
                        showError(getString(R.string.error)
                                , getString(R.string.error_server)
                                , DialogType.ERROR
                                , getString(R.string.close));
                    }
                }
            }
        }, RequestPriority.NORMAL);

    }

    // Returns true when the account input is invalid; the error is then shown on the field.
    private boolean validateAccountInput() {
        // Input must be longer than accFormat; anything that short or shorter is handled as
        // missing. Without an accRegex extra, any long enough input passes.
        if (!TextUtils.isEmpty(accountInput.getText()) && accountInput.getText().length() > accFormat.length()) {
            if (getIntent().hasExtra("accRegex")) {
                String regex = getIntent().getStringExtra("accRegex");
                if (accountInput.getText().toString().matches(regex)) {
                    return false;
                }
                accountInput.setError("Invalid " + getIntent().getExtras().getString("label_text"));
                accountInput.requestFocus();
                return true;
            } else {
                return false;
            }
        } else if (feeEnabled || customerRequired) {
            accountInput.setError(getString(R.string.invoice_no_customer_no_required));
            accountInput.requestFocus();
        } else {
            accountInput.setError("Please enter the " + getIntent().getExtras().getString("label_text"));
            accountInput.requestFocus();
        }
        return true;
    }

    /**
     * Once fees are loaded, the payment is confirmed or the account is preset, the user can no
     * longer switch options. The second option pins the payee to defaultAccountNumber.
     */
    private void lockAccountFields() {
        if (feesLoaded || confirmed || accountPreset) {
            if (firstOptionSelected) {
                accountRadio.performClick();
                bakongRadio.setEnabled(false);
            } else {
                bakongRadio.performClick();
                accountIcon.setVisibility(View.GONE);
                altAccountInput.setText(defaultAccountNumber);
                altAccountInput.setEnabled(false);
                accountRadio.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes options, then shows the step for transferType. A null transferType with the first
     * option selected only enables FAST and the first option, with no step shown. A null
     * transferType otherwise, or RFT, opens the payment step. Any other unknown type returns
     * without showing a step.
     */
    private void updateTransferOptions() {
        refreshPaymentOptions();
        if (rftEnabled || fastEnabled || bakongEnabled) {
            isDirty = true;
            externalBankLayout.setVisibility(View.VISIBLE);
            if (transferType == null) {
                if (firstOptionSelected) {
                    fastButton.setEnabled(true);
                    firstOptionButton.setEnabled(true);
                    bakongButton.setEnabled(false);
                    return;
                }
            } else if (!transferType.equalsIgnoreCase(FundTransferType.RFT.name())) {
                if (transferType.equalsIgnoreCase(FundTransferType.FAST.name())) {
                    showFastStep(true);
                } else if (transferType.equalsIgnoreCase(FundTransferType.BAKONG.name())) {
                    showBakongStep(true);
                }
                return;
            }
            showPaymentStep(true);
            return;
        }
        // Reached only when none of RFT, FAST or Bakong is enabled.
        externalBankLayout.setVisibility(View.GONE);
    }

    private void setupViews() {
        findViewById(R.id.viewRemark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A frozen purpose list means the remark cannot be changed through the dialog.
                if (purposeResponse.isFreezed()) return;
                remarkDialog = RemarkDialog.newInstance(purposeResponse);

                remarkDialog.setOnPurposeSelectedListener(new RemarkDialog.RemarkSelectListener() {
                    @Override
                    public void onPurposeSelected(Purpose purpose) {
                        remarkInput.setText(purpose.getRemark());
                        remarkInput.setSelection(purpose.getRemark().length());
                    }
                });

                remarkDialog.show(getSupportFragmentManager(), RemarkDialog.TAG);
            }
        });


        // The default must be set before loadPurpose, which needs the type's name.
        if (transactionType == null) {
            transactionType = TransactionType.FUND_TRANSFER;
        }

        loadPurpose(transactionType.getName());

        if (remarkInput != null) {
            remarkInput.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Empty source is a deletion and must pass, or backspace would stop working.
                    if (source.length() == 0) {
                        return source;
                    }

                    // Rejects the insertion only when the field is empty and the inserted text
                    // begins with a symbol, so a remark cannot start with punctuation. A paste
                    // starting with a symbol is dropped whole. Symbols later in the text are
                    // allowed.
                    if (dest.length() == 0 && source.subSequence(0, 1).toString().
                            matches("[~`!@#$%^&*()_\\-+={}\\[\\]:;\"'<,>.?/|]+")) {
                        return "";
                    }
                    return source;
                }
            }});

            remarkInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Submit is enabled only while the remark is non-empty.
                    int length = remarkInput.getText().length();
                    submitButton.setEnabled(length != 0);
                    submitButton.setBackground(getDrawable(length != 0 ?
                            R.drawable.register_step_one_btn : R.drawable.btn_grey));
                }
            });
        }
    }

    /**
     * Chooses the endpoint from the payment state, then the request form. A confirmed payment
     * always uses the confirmed-payment URL, whatever the type. A type not listed leaves url
     * empty.
     */
    final void submitSecurePayment(PaymentSecureRequest requestBody) {
        showProgress(true);

        String url = "";
        if (confirmed) {
            url = app.getUrls().getConfirmedPaymentUrl();
        } else if (paymentType == MerchantType.Normal_merchant
                || paymentType == MerchantType.Customer_payment
                || paymentType == MerchantType.Bill_Split) {
            url = app.getUrls().getMerchantPaymentUrl();
        } else if (paymentType == MerchantType.Utility_merchant) {
            url = app.getUrls().getUtilityPaymentUrl();
        } else if (paymentType == MerchantType.Fund_transfer) {
            // Without fundTransferMode the plain fund-transfer URL is used. With it, iPay
            // customers go through merchant payment and everyone else through external transfer.
            if (!fundTransferMode)
                url = app.getUrls().getFundTransferUrl();
            else
                url = accountSettings.isIpayCustomer ? app.getUrls().getMerchantPaymentUrl() : app.getUrls().getExternalTransferUrl();
        } else if (paymentType == MerchantType.Web_merchant
                || paymentType == MerchantType.Instrument_merchant) {
            url = app.getUrls().getWebMerchantPaymentUrl();
        } else if (paymentType == MerchantType.Loan_against_FD_repayment) {
            url = app.getUrls().getLoanRepaymentUrl();
        } else if (paymentType == MerchantType.Gift) {
            url = giftHelper.isIpayCustomer ? app.getUrls().getMerchantPaymentUrl() : app.getUrls().getExternalTransferUrl();
        }

        String deviceId = DeviceInfo.getDeviceId(this);

        // EMV data takes precedence over the payment token. Each form has its own response
        // handler, and only the plain post sends neither value.
        if (!isBlank(emvData)) {
            ApiRequester requester = app.getApiRequester(this);
            requester.postWithPayment(requestBody, url, deviceId, new SecurePaymentHandler(this, requestBody), RequestPriority.NORMAL, emvData, "emvString");
        } else if (feeEnabled || customerRequired) {
            ApiRequester requester = app.getApiRequester(this);
            requester.postWithPayment(requestBody, url, deviceId, new SecurePaymentHandlerB(this, requestBody), RequestPriority.NORMAL, paymentToken, "paymentToken");
        } else {
            ApiRequester requester = app.getApiRequester(this);
            requester.post(requestBody, url, deviceId, new SecurePaymentHandlerC(this, requestBody), RequestPriority.NORMAL);
        }
    }

    private void loadAssociatedAccounts() {
        final int id = app.getUrls().getCustomerId();
        final String url = app.getUrls().getAssociatedAccountsUrlPrefix() + id + app.getUrls().getAssociatedAccountsUrlSuffix();
        final String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiRequester(this).get(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                if (responseCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        int defaultPosition = 0;
                        final List<String> upids = new ArrayList<>();
                        List<String> accountNames = new ArrayList<>();
                        IpayResponseArray responseArray = mapper.fromJson(response, IpayResponseArray.class);
                        if (ResponseCode.success.matches(responseArray.getResponseCode())) {
                            JSONArray payerAccounts = new JSONArray(responseArray.getResponseObject().toString());
                            associatedAccounts = new ArrayList<>();
                            for (int i = 0; i < payerAccounts.length(); i++) {
                                AssociatedBankAccount bankAccount = mapper.fromJson(payerAccounts.get(i).toString(), AssociatedBankAccount.class);
                                // Only verified accounts are kept. defaultPosition indexes the
                                // filtered list: if the first returned account is unverified and
                                // the third is the default, the position is 1.
                                if (bankAccount.getIsVerified().equalsIgnoreCase("Y")) {
                                    associatedAccounts.add(bankAccount);
                                    upids.add(bankAccount.getUpid());
                                    accountNames.add(bankAccount.getNickname() == null ? "No nickname"
                                            : bankAccount.getNickname());
                                    if (bankAccount.getIsDefault().equalsIgnoreCase("Y")) {
                                        defaultPosition = upids.size() - 1;
                                        upid = bankAccount.getUpid();
                                    }
                                }
                            }
                        }
                        // Set even when the response code is not success, in which case the lists
                        // stay empty and the single-account branch runs.
                        accountsLoaded = true;
                        if (accountNames.size() > 1) {
                            ArrayAdapter arrayAdapter = new ArrayAdapter(ActPaymentCommon.this, android.R.layout.simple_spinner_item, accountNames);
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                            accountSpinner.setAdapter(arrayAdapter);
                            accountSpinner.setSelection(defaultPosition);
                            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Counts selections, including the one the Spinner reports for
                                    // the initial setSelection. A refresh is skipped only when
                                    // accStatus, bankIndex and bankStatus are all exactly 1. It
                                    // runs only after both account lists have loaded.
                                    accStatus++;
                                    // upids is filled in the same order as the spinner's names, so
                                    // the spinner position picks the matching upid.
                                    upid = upids.get(position);
                                    if (accountsLoaded && isBankAccLoaded) {
                                        if (accStatus != 1 || bankIndex != 1 || bankStatus != 1) {
                                            refreshPaymentOptions();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        } else {
                            // With one account or none, the spinner is never populated. The
                            // counter still advances so the same refresh rule applies as for a
                            // first spinner selection.
                            accStatus++;
                            if (accountsLoaded && isBankAccLoaded) {
                                if (accStatus != 1 || bankIndex != 1 || bankStatus != 1) {
                                    refreshPaymentOptions();
                                }
                            }
                            cusAccountsLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        IpayError responseError = mapper.fromJson(mapper.fromJson(response, IpayResponseObject.class).getResponseObject().toString(), IpayError.class);
                        if (responseError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops)
                                    , getString(R.string.error_internet_connection)
                                    , DialogType.CONNECTION
                                    , 504
                                    , getString(R.string.close));
                        } else if (responseError.getErrorMessage() != null) {
                            showError(getString(R.string.error)
                                    , responseError.getErrorMessage()
                                    , DialogType.ERROR
                                    , getString(R.string.close));
                        } else {
                            showError(getString(R.string.error)
                                    , getString(R.string.error_server)
                                    , DialogType.ERROR
                                    , getString(R.string.close));
                        }
                    }
                }
                // Runs on every path, including non-200 replies, which show no message here.
                showProgress(false);
            }
        });
    }

}
