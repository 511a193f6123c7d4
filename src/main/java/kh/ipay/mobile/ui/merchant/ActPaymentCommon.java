package kh.ipay.mobile.ui.merchant;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import api.ResponseListener;

import device.DeviceInfo;

import dialog.DialogType;

import app.util.AmountFormatter;

import json.JsonMapper;

import app.merchant.MerchantType;

import app.payment.FundTransferForm;
import app.payment.GiftRecipientHeader;

import remark.RemarkDialog;

import request.RequestPriority;

import validation.PhoneValidator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.AccountValidation;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.bill24.Bill24OutstandingRequest;
import kh.ipay.mobile.models.bill24.Bill24OutstandingResponse;
import kh.ipay.mobile.models.bill_split.BillDetail;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.BanhjiOutstanding;
import kh.ipay.mobile.models.merchant.PaymentSecureRequest;
import kh.ipay.mobile.models.merchant.PurposeResponse;
import kh.ipay.mobile.models.notification.RequestPayment_FTAdditionalValue;
import kh.ipay.mobile.models.notification.SchedulePaymentNotification;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

/**
 * Shared base for merchant payment screens. It fetches outstanding bills (Banhji, Bill24),
 * validates beneficiary accounts, loads payment purposes and checks transfer inputs before submit.
 * Every network call shows the progress indicator first and hides it as the first step of its
 * callback.
 */
public class ActPaymentCommon extends ActCommon {

    private static final String TAG = "ActPaymentCommon";
    private Double minAmount;
    private Double maxAmount;
    private String currency;
    String kycStatus;
    private SchedulePaymentNotification scheduleNotification;
    String kycMessage;
    private String paymentToken;
    String bankAccount;
    private ImageView favoriteIcon;
    RadioButton accountRadio;
    private LinearLayout balanceLayout;
    RadioButton bakongRadio;
    private String transferType;
    LinearLayout payerMobileLayout;
    private boolean additionalApiFlag;
    LinearLayout utilityParentLayout;
    private boolean hasRefeId;
    LinearLayout cusAccountsLayout;
    private Bill24OutstandingResponse bill24OutstandingResponse;
    LinearLayout merchantBranchLayout;
    private String emvData;
    public MerchantType paymentType;
    ImageView pendingIcon;
    private String payeeAccToken;
    ImageView checkIcon;
    private String utilMerchCode;
    ImageView bakongIcon;
    private String instrumentRef;
    ImageView logoImage;
    private ArrayList<Bill24OutstandingResponse> bill24OutstandingResponses;
    int merchantId;
    private PaymentSecureRequest secureRequest;
    String upid2;
    String amount2;
    ArrayList<AssociatedBankAccount> associatedAccounts;
    String transferType2;
    TextInputLayout amountLayout;
    TextView nicknameView;
    String kycStatus2;
    EditText amountInput;
    TextView payeeAccountView;
    String kycMessage2;
    EditText remarkInput;
    TextView avblBalanceView;
    String prefilledAccount;
    EditText accountInput;
    Button editButton;
    String defaultAccountNumber;
    EditText accountNumberField;
    protected GiftRecipientHeader giftHelper;
    EditText accountInput2;
    protected FundTransferForm accountSettings;
    EditText altAccountInput;
    EditText editPayerMobile;
    TextView outstandingView;
    private RemarkDialog remarkDialog;
    Spinner accountSpinner;
    TextView maxPerTransactionText;
    private PurposeResponse purposeResponse;
    Spinner merchantBranchSpinner;
    private TransactionType transactionType;
    Spinner bankSpinner;
    LinearLayout currencyLayout;
    LinearLayout mobileNoLayout;
    LinearLayout benefAcNoLayout;
    TextInputLayout utilityLayout;
    LinearLayout favLabelLayout;
    RequestPayment_FTAdditionalValue additionalValue;
    LinearLayout externalBankLayout;
    Bank selectedBank;
    RelativeLayout banhjiLayout;
    RelativeLayout giftLayout;
    ImageView merchantImage;
    RelativeLayout fundTransferLayout;
    BillDetail billDetail;
    RelativeLayout layoutFavorite;
    ImageView statusIcon;
    Button submitButton;
    boolean customerRequired;
    Button usdButton;
    boolean optionChecked;
    Button khrButton;
    Button thbButton;
    Button fastButton;
    Button bakongButton;
    Button firstOptionButton;
    private String feeAmount;
    Button banhjiCloseButton;
    private String totalOutstanding;
    private final int firstOption = 1;
    private final int secondOption = 2;
    private final int thirdOption = 3;
    protected CurrencyTypes currencyType = null;
    String logoUrl = null;
    String benefName = null;
    int utilityMerchantId = 0;
    int merchantTypeId = 0;
    String upid = null;
    String amount = null;
    boolean rftEnabled = false;
    boolean fastEnabled = false;
    boolean bakongEnabled = false;
    boolean mobileMode = false;
    boolean accountMode = true;
    int branchId = -1;
    boolean firstOptionSelected = false;
    int favId = 0;
    int benefId = 0;
    HashMap<String, String> bankCodeMap = new HashMap<>();
    Boolean isBankAccLoaded = Boolean.FALSE;
    Boolean accountsLoaded = Boolean.FALSE;
    int bankIndex = 0;
    int accStatus = 0;
    int bankStatus = 0;
    boolean confirmed = false;
    ArrayList<Bank> banks = new ArrayList<>();
    ArrayList<ContactNumber> contactNumbers = new ArrayList<>();
    boolean feeEnabled = false;
    private boolean feesLoaded = false;
    private boolean isDirty = false;
    private int errorCode = 0;
    private String selectedCurrency = null;
    private String accFormat = "";
    private boolean isScheduled = false;
    private boolean fundTransferMode = false;

    /**
     * Validates an account against a bank by internal bank id only. The nicknameView argument is
     * not read here; the result goes through validateAccount.
     */
    private void verifyAccount(String account, int bankId, TextView nicknameView) {
        String url = app.getApiUrls().getAccountValidationUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        AccountValidation av = new AccountValidation();
        av.setAccount(account);
        av.setBankId(bankId);

        showProgress(true);

        app.getApiClient(ActPaymentCommon.this)
                .postRequest(av, url, deviceId, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        showProgress(false);
                        // Only a 200 response is processed. Any other code just hides the progress
                        // indicator, with no error dialog.
                        if (responseCode == 200) {
                            validateAccount(response);
                        }
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * Looks up the open Banhji invoice for the number typed in accountInput. On success it fills
     * the invoice, amount and due-date views and pre-fills amountInput with the remaining amount.
     */
    private void loadBanhjiOutstanding() {
        // The input text is appended to the URL as typed, without trimming.
        String url = app.getApiUrls().getBanhjiOutstandingUrl() + accountInput.getText().toString();
        String deviceId = DeviceInfo.getDeviceId(ActPaymentCommon.this);
        showProgress(true);

        app.getApiClient(ActPaymentCommon.this)
                .getRequest(null, url, deviceId, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        showProgress(false);
                        if (responseCode == 200) {
                            JsonMapper jm = new JsonMapper();
                            IpayResponseObject ro = jm.fromJson(response, IpayResponseObject.class);
                            try {
                                BanhjiOutstanding banhjiOutstanding = jm
                                        .fromObject(ro.getResponseObject(), BanhjiOutstanding.class);

                                TextView invoice = findViewById(R.id.tvInvoiceNumber);
                                TextView amount = findViewById(R.id.tvBanhjiAmount);
                                TextView dueDate = findViewById(R.id.tvDueDate);

                                invoice.setText(accountInput.getText().toString());

                                // Formatting runs in its own try so that a bad amount leaves the
                                // amount views unchanged but still sets the due date and currency
                                // below.
                                try {
                                    amount.setText(MessageFormat.format("{0} {1}", banhjiOutstanding.getCurrency(),
                                            AmountFormatter.formatForDisplay(banhjiOutstanding.getAmountRemained())));
                                    amountInput.setText(AmountFormatter.formatForInput(banhjiOutstanding.getAmountRemained()));
                                } catch (Exception e) {
                                    // amount fields stay as they were when formatting fails
                                }
                                dueDate.setText(banhjiOutstanding.getDueDate());
                                // The invoice dictates the currency. The buttons are disabled
                                // first, then the invoice's currency is selected, so the user
                                // cannot switch away from it.
                                setCurrencyButtonsEnabled(false);
                                selectCurrency(banhjiOutstanding.getCurrency());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Reached when the 200 body is not a BanhjiOutstanding. The body
                                // is read again as a wrapped IpayError and its code and message
                                // decide which dialog is shown.
                                ro = jm.fromJson(response, IpayResponseObject.class);
                                IpayError ipayError = jm.fromJson((ro.getResponseObject().toString()), IpayError.class);
                                // Error code "504" is treated as a connectivity problem and only
                                // shows a dialog while the session is active.
                                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (ipayError.getErrorMessage() != null) {
                                    showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                                // onRequestFailed is called only on this path, not for non-200
                                // responses.
                                app.getApiUrls().onRequestFailed();
                            }
                        } else {
                            // For non-200 codes the body is not read; a generic server error is
                            // shown.
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                });
    }

    /**
     * Fetches Bill24 outstanding entries for the trimmed bill code and the current
     * utilityMerchantId. The currencies found decide which currency buttons are offered.
     */
    private void loadBill24Outstanding() {
        Bill24OutstandingRequest request = new Bill24OutstandingRequest();
        request.setBillCode(accountInput.getText().toString().trim());
        request.setCurrency("");
        request.setUtilityMerchantId(String.valueOf(utilityMerchantId));

        String url = app.getApiUrls().getBill24OutstandingUrl();
        String deviceId = DeviceInfo.getDeviceId(ActPaymentCommon.this);
        showProgress(true);

        app.getApiClient(ActPaymentCommon.this)
                .postRequest(request, url, deviceId, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        showProgress(false);
                        JsonMapper jm = new JsonMapper();
                        IpayResponseObject ro;
                        IpayResponseArray ra;
                        IpayError ipayError;
                        if (responseCode == 200) {
                            try {
                                ra = jm.fromJson(response, IpayResponseArray.class);
                                JSONArray array = new JSONArray(ra.getResponseObject().toString());
                                StringBuilder currencyList = new StringBuilder();
                                // The list is replaced on each successful response, so entries
                                // from an earlier lookup are dropped. If parsing stops partway, it
                                // keeps only the entries read before the failure.
                                bill24OutstandingResponses = new ArrayList<>();

                                for (int i = 0; i < array.length(); i++) {
                                    Bill24OutstandingResponse billDetail = jm.fromJson(array.get(i).toString(), Bill24OutstandingResponse.class);
                                    bill24OutstandingResponses.add(billDetail);
                                    // Currencies are joined with "|". Two entries in USD and KHR
                                    // give "USD|KHR|" here, which becomes "USD|KHR" after the
                                    // trailing separator is cut below.
                                    currencyList.append(billDetail.getCurrency()).append("|");
                                }
                                if (currencyList.toString().endsWith("|")) {
                                    currencyList = new StringBuilder(currencyList.substring(0, currencyList.length() - 1));
                                }
                                // An empty array leaves the "currencies" extra and the existing
                                // buttons untouched. The extra is written before
                                // initCurrencyButtons runs.
                                if (!ActPaymentCommon.this.isBlank(currencyList.toString())) {
                                    getIntent().putExtra("currencies", currencyList.toString());
                                    initCurrencyButtons();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure above, including a body that is not an array, is
                                // read as a wrapped IpayError. Its message is shown when present.
                                ro = jm.fromJson(response, IpayResponseObject.class);
                                ipayError = jm.fromJson((ro.getResponseObject().toString()), IpayError.class);
                                if (ipayError.getErrorMessage() != null) {
                                    showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            // Non-200 bodies are expected to wrap an IpayError as well; "504" maps
                            // to the connection dialog.
                            ro = jm.fromJson(response, IpayResponseObject.class);
                            ipayError = jm.fromJson((ro.getResponseObject().toString()), IpayError.class);
                            if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * Returns true when input is invalid, with focus moved to the offending field, and false when
     * submission may proceed. The checks form one else-if chain, so only the first failing rule is
     * reported.
     */
    private boolean validateInputs() {
        boolean cancel = false;
        View focusView = null;

        String acno = accountNumberField.getText().toString();
        String bname = accountInput2.getText().toString();
        String mobileReceiver = altAccountInput.getText().toString();
        // For a saved beneficiary (benefId non-zero) the account may arrive masked. Each '*'
        // becomes '0' so it can still pass the format check: "12**5678" is checked as "12005678".
        if (benefId != 0) {
            acno = acno.replace("*", "0");
        }
        // The typed name is stored before any check runs, so benefName is updated even when
        // validation fails.
        benefName = bname;
        String mobileSender = editPayerMobile.getText().toString();

        // With RFT or Bakong enabled, the account number is required for account transfers and the
        // receiver mobile for Bakong transfers (bakongRadio checked).
        if ((rftEnabled || bakongEnabled) && !bakongRadio.isChecked() && TextUtils.isEmpty(acno.trim())) {
            accountNumberField.setError(getString(R.string.benef_acno_required));
            focusView = accountNumberField;
            cancel = true;
        } else if ((rftEnabled || bakongEnabled) && bakongRadio.isChecked() && TextUtils.isEmpty(mobileReceiver.trim())) {
            altAccountInput.setError(getString(R.string.benef_mobileno_required));
            focusView = altAccountInput;
            cancel = true;
        } else if ((rftEnabled || bakongEnabled) && !bakongRadio.isChecked() && !confirmed && !isScheduled && !feesLoaded &&
                !acno.matches(bankCodeMap.get(bankSpinner.getSelectedItem()))) {
            // The account must match the regex that bankCodeMap holds for the selected bank.
            // bankCodeMap therefore needs an entry for every bank in bankSpinner. The check is
            // skipped once the transfer is confirmed, scheduled or its fees are loaded.
            accountNumberField.setError(getString(R.string.invalid_benef_acno));
            focusView = accountNumberField;
            cancel = true;
        } else if (!fundTransferMode && TextUtils.isEmpty(bname.trim())) {
            accountInput2.setError(getString(R.string.benef_name_required));
            focusView = accountInput2;
            cancel = true;
        } else if ((rftEnabled || bakongEnabled) && bakongRadio.isChecked() && TextUtils.isEmpty(mobileSender.trim())) {
            editPayerMobile.setError(getString(R.string.sender_mobile_no_empty));
            focusView = editPayerMobile;
            cancel = true;
        } else if (externalBankLayout.getVisibility() == View.VISIBLE) {
            if (rftEnabled || fastEnabled || bakongEnabled) {
                return false;
            }
            showError(getString(R.string.error), getString(R.string.external_transfer_type_required), DialogType.ERROR, getString(R.string.close));
            focusView = externalBankLayout;
            cancel = true;
        } else if ((rftEnabled || bakongEnabled) && bakongRadio.isChecked() && TextUtils.isEmpty(editPayerMobile.getText().toString().trim())) {
            editPayerMobile.setError(getString(R.string.payer_mobileno_required));
            focusView = editPayerMobile;
            cancel = true;
        } else if (fundTransferMode && !PhoneValidator.isValidMobile(altAccountInput.getText().toString())) {
            // An invalid receiver mobile in fund-transfer mode returns true directly and sets
            // focus itself, bypassing the shared cancel handling below.
            altAccountInput.requestFocus();
            altAccountInput.setError(getString(R.string.error_invalid_mobile));
            return true;
        }

        // focusView is always set whenever cancel is true, so requestFocus here cannot be reached
        // with a null view.
        if (cancel) {
            focusView.requestFocus();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the payment purpose for typeCode into remarkInput. A frozen purpose is filled in and
     * locked. Otherwise the default purpose is used if there is one, else the field is cleared and
     * left editable.
     */
    private void loadPurpose(String typeCode) {
        String url = app.getApiUrls().getPurposeUrl(typeCode);
        String deviceId = DeviceInfo.getDeviceId(ActPaymentCommon.this);

        showProgress(true);

        app.getApiClient(ActPaymentCommon.this)
                .getRequest(null, url, deviceId, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        Log.d(TAG, "getRemarks | onRequestComplete: " + response);
                        showProgress(false);
                        JsonMapper jm = new JsonMapper();
                        IpayResponseObject ro;
                        IpayError ipayError;

                        if (responseCode == 200) {
                            try {
                                ro = jm.fromJson(response, IpayResponseObject.class);
                                purposeResponse = jm.fromObject(ro.getResponseObject(), PurposeResponse.class);
                                boolean isFixed = purposeResponse.isFreezed();

                                remarkInput.setText(isFixed ? purposeResponse.getFreezedPurpose() : purposeResponse.isDefault() ?
                                        purposeResponse.getDefaultPurpose() : "");
                                // Focusable, enabled and cursor visibility are switched together
                                // so a frozen purpose can be neither typed into nor selected.
                                remarkInput.setFocusable(!isFixed);
                                remarkInput.setEnabled(!isFixed);
                                remarkInput.setCursorVisible(!isFixed);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A 200 body that is not a PurposeResponse is read as a wrapped
                                // IpayError; its message is shown when present.
                                ro = jm.fromJson(response, IpayResponseObject.class);
                                ipayError = jm.fromJson((ro.getResponseObject().toString()), IpayError.class);
                                if (ipayError.getErrorMessage() != null) {
                                    showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            ro = jm.fromJson(response, IpayResponseObject.class);
                            ipayError = jm.fromJson((ro.getResponseObject().toString()), IpayError.class);
                            if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                });
    }

    /**
     * Validates an account through a payment network using the bank code, network and bank id. The
     * nicknameView argument is not read here.
     */
    private void verifyAccountWithNetwork(String account, String network, String bankCode, TextView nicknameView, int bankId) {
        String url = app.getApiUrls().getNetworkAccountValidationUrl();
        String deviceId = DeviceInfo.getDeviceId(ActPaymentCommon.this);

        AccountValidation av = new AccountValidation();
        av.setAccount(account);
        av.setBankCode(bankCode);
        av.setNetwork(network);
        av.setBankId(bankId);

        showProgress(true);

        app.getApiClient(ActPaymentCommon.this)
                .postRequest(av, url, deviceId, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        showProgress(false);
                        IpayResponseObject ro;
                        JsonMapper jm = new JsonMapper();
                        if (responseCode == 200) {
                            // A 200 response goes through the same validateAccount as
                            // verifyAccount. Unlike verifyAccount, non-200 codes are parsed and
                            // shown as an error dialog.
                            validateAccount(response);
                        } else {
                            ro = jm.fromJson(response, IpayResponseObject.class);
                            IpayError ipayError = jm.fromJson((ro.getResponseObject().toString()), IpayError.class);
                            if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }, RequestPriority.NORMAL);
    }
}
