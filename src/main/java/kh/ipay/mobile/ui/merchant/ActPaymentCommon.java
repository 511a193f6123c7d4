/*
 * Runs one payment screen for many payee kinds. onCreate reads the payee_type extra, sets
 * paymentType, shows the sections that kind needs and starts async loads of payer accounts, banks
 * or branches, the provider logo and the purpose list; each callback fills its views when it
 * returns. Any change of currency, bank, channel or payer account calls buildTransactionLimit,
 * which posts a limit request shaped by paymentType and stores the bounds that validateAmountRange
 * checks. On submit, submitPayment builds the request object for paymentType and
 * submitSecureRequest encrypts it into secureRequest. It then goes through a fee check, the fee
 * dialog or the summary screen before submitSecurePayment posts it to the endpoint for that type.
 * The flags confirmed, feesLoaded, isDirty and the three channel flags steer most branches, so the
 * order in which callbacks set them changes what the screen does.
 */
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

import network.RequestPriority;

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

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import java.util.List;
import api.ApiRequester;
import app.payment.FundTransferType;
import app.widget.AmountTextWatcher;
import network.ResponseCode;
import kh.ipay.mobile.models.bank.TransactionBankAccountNumber;
import kh.ipay.mobile.models.merchant.BakongAccountValidationResponse;
import kh.ipay.mobile.models.merchant.Purpose;
import kh.ipay.mobile.models.payment.PaymentSummary;
import callback.ApiCallback;
import api.FavouriteApi;
import kh.ipay.mobile.models.favourite.FundtransferFavRequest;
import kh.ipay.mobile.models.favourite.MerchantFavRequest;
import kh.ipay.mobile.models.favourite.UtilityFavRequest;
import kh.ipay.mobile.models.merchant.MerchantBranch;
import kh.ipay.mobile.models.payment.TransLimitCusMerchant;
import kh.ipay.mobile.models.payment.TransLimitFundTranfer;
import kh.ipay.mobile.models.payment.TransLimitInstrument;
import kh.ipay.mobile.models.payment.TransLimitSendAnyOne;
import kh.ipay.mobile.models.payment.TransLimitUtility;
import callback.ActionCallback;
import kh.ipay.mobile.models.bank.AccountValidationResponse;
import kh.ipay.mobile.models.serverentity.FeesResponse;
import kh.ipay.mobile.models.merchant.FundTransferPaymentRequest;
import kh.ipay.mobile.models.payment.FtExternalTImeChek;
import kh.ipay.mobile.models.serverentity.PaymentResponse;
import kh.ipay.mobile.models.merchant.BakongAccountValidation;
import kh.ipay.mobile.models.merchant.RePaymentRequest;
import java.util.Formatter;
import java.util.Locale;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.models.merchant.MerchantBranchBankAcc;
import kh.ipay.mobile.models.merchant.UtilityProviderResponse;
import kh.ipay.mobile.models.payment.TransactionLimits;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.ui.favourite.ActNewFavourite;
import org.json.JSONObject;
import api.ImageLoader;
import androidx.core.content.ContextCompat;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import androidx.core.app.ActivityCompat;
import kh.ipay.mobile.ApiClient;
import kh.ipay.mobile.models.merchant.Bill24PaymentRequest;
import kh.ipay.mobile.models.merchant.FenroTecPaymentRequest;
import kh.ipay.mobile.models.merchant.InstrumentPaymentRequest;
import kh.ipay.mobile.models.merchant.LoanRepaymentRequest;
import kh.ipay.mobile.models.merchant.NormalPaymentRequest;
import kh.ipay.mobile.models.merchant.PaymentCommonRequest;
import kh.ipay.mobile.models.merchant.UtilityPaymentRequest;
import kh.ipay.mobile.models.sendAnyone.SendAnyoneRequest;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterKyc;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CompoundButton;
import androidx.core.content.PermissionChecker;
import kh.ipay.mobile.ui.share.ActSelectContact;
import android.widget.Toast;
import kh.ipay.mobile.models.merchant.FTFavRequest;
import kh.ipay.mobile.models.merchant.IsFavAndBillRequest;
import kh.ipay.mobile.models.merchant.IsFavAndBillResponse;
import kh.ipay.mobile.models.merchant.MerchanFavRequest;
import kh.ipay.mobile.models.merchant.UtilityFavReq;

/**
 * Shared base for merchant payment screens. It fetches outstanding bills (Banhji, Bill24),
 * validates beneficiary accounts, loads payment purposes and checks transfer inputs before submit.
 * Every network call shows the progress indicator first and hides it as the first step of its
 * callback.
 * <p>
 * Shared payment flow for merchant, utility, loan, gift and fund-transfer screens: account
 * validation, the summary screen, endpoint choice and payer account loading.
 * <p>
 * Shared screen logic for merchant, utility, instrument, gift and fund-transfer payments.
 * paymentType picks the limit request and favourite type, and the rftEnabled, fastEnabled and
 * bakongEnabled flags hold the chosen fund-transfer channel, with at most one set at a time.
 * <p>
 * Base activity for merchant payment screens. It keeps the shared state for transfer options,
 * currency choice, account validation and the fee check run before submitting.
 * <p>
 * Shared payment-screen logic that merchant payment activities extend: fee lookup, the
 * amount-range check, the confirmation lock-down, invoice display and the success popup. Its
 * behaviour branches on paymentType throughout.
 * <p>
 * Shared base for merchant payment screens. It validates payee accounts, loads the payee bank,
 * checks whether a payment can run now, and hands a PaymentSummary to ActPaymentSummary.
 * <p>
 * Shared base for merchant payment screens: loads banks, branches, the branch bank account,
 * transaction limits and the provider logo, and fills the views that subclasses hold in these
 * fields.
 * <p>
 * This is the payment screen shared by all merchant types. submitPayment picks the request class
 * from paymentType, and onActivityResult routes the results of the screens it starts by request
 * code.
 * <p>
 * Payment screen shared by several payee types, chosen by the "payee_type" extra. It sets up one
 * layout and shows the sections each type needs. Fields are left package-visible or protected for
 * use by subclasses and helpers.
 */
public class ActPaymentCommon extends ActCommon {

    /**
     * Log tag used only by the debug line in loadPurpose's callback.
     */
    private static final String TAG = "ActPaymentCommon";
    /**
     * Inclusive bounds read by validateAmountRange. While either is null, that check rejects the
     * amount with an error instead of comparing.
     * Both stay null until a successful limits response gives both the available total and the
     * per-transaction maximum.
     */
    private Double minAmount;
    private Double maxAmount;
    /**
     * Currency code of the Bill24 entry picked in clickCurrencyType; populateInvoiceDetails puts
     * it in front of the fee and total-outstanding amounts.
     */
    private String currency;
    /**
     * KYC status and message from the last successful validateBakongAccount response; each is
     * copied into the PaymentSummary only when the status is non-null.
     */
    String kycStatus;
    /**
     * Set only when the intent carries a "schedule" extra. It supplies the payee account,
     * beneficiary name, bank id, payee account token and channel for a scheduled fund transfer.
     */
    private SchedulePaymentNotification scheduleNotification;
    String kycMessage;
    /**
     * Taken from the Bill24 entry chosen in clickCurrencyType. When feeEnabled or customerRequired
     * is set, it goes with both the fee lookup and the final post under the header name
     * "paymentToken".
     */
    private String paymentToken;
    /**
     * Account number returned by the transaction-account lookup in resolveAccountAndValidate; that
     * method then validates it in place of the typed number.
     */
    String bankAccount;
    private ImageView favoriteIcon;
    /**
     * Bound in the fund-transfer branch of onCreate to R.id.rbAccount. Its checked-change listener
     * switches to account mode, shows the account-number row and clears accountNumber and
     * accountNumberAlt.
     */
    RadioButton accountRadio;
    private LinearLayout balanceLayout;
    /**
     * Bound to R.id.rbMobile. While checked, the payee is addressed by the mobile number in
     * altAccountInput instead of accountNumberField, and the payer mobile row is shown. It is used
     * only when rftEnabled or bakongEnabled is set.
     */
    RadioButton bakongRadio;
    /**
     * Channel name from the "txnChannel" extra or the schedule notification. updateTransferOptions
     * compares it, ignoring case, with the FundTransferType names; null means no channel was given
     * in advance.
     */
    String transferType;
    LinearLayout payerMobileLayout;
    /**
     * True when the "additionalApi" extra is "Y". It turns on the outstanding-bill panel and
     * lookups for utility payments, keeps the account field editable in showConfirmation, and at
     * the end of onCreate forces confirmed back to false.
     */
    private boolean additionalApiFlag;
    LinearLayout utilityParentLayout;
    /**
     * True only when the utilMerchCode extra equals "METF". It makes the amount field
     * integer-only, keeps only the whole part of a preset amount, and makes validateAmountRange
     * apply to this utility payment.
     */
    private boolean hasRefeId;
    LinearLayout cusAccountsLayout;
    /**
     * The Bill24 outstanding entry whose currency matches the selected currency. It is null until
     * clickCurrencyType finds one, and populateInvoiceDetails does nothing while it is null.
     */
    private Bill24OutstandingResponse bill24OutstandingResponse;
    LinearLayout merchantBranchLayout;
    /**
     * EMV payload from the "emvString" extra, cleared in onCreate when it equals instrumentRef.
     * When non-blank it takes precedence in submitSecurePayment and is sent under the header name
     * "emvString".
     */
    private String emvData;
    /**
     * Set once in onCreate from the "payee_type" extra, with Search_merchant mapped to
     * Normal_merchant. A type name that none of the branches handles leaves it null, and then
     * every paymentType-based branch falls through.
     */
    public MerchantType paymentType;
    ImageView pendingIcon;
    /**
     * Payee account token from the schedule notification; submitPayment sends it only on scheduled
     * fund transfers.
     */
    private String payeeAccToken;
    ImageView checkIcon;
    private String utilMerchCode;
    ImageView bakongIcon;
    /**
     * Instrument reference from the "instrumentRef" extra. It goes into the instrument limit
     * request and the InstrumentPaymentRequest, and it clears emvData when the two are equal.
     */
    private String instrumentRef;
    ImageView logoImage;
    /**
     * Rebuilt from scratch by each loadBill24Outstanding response, with one element per array
     * entry. clickCurrencyType scans it for the entry whose currency matches the selection.
     */
    private ArrayList<Bill24OutstandingResponse> bill24OutstandingResponses;
    /**
     * Merchant id from the "id" extra. It forms the branch and branch-bank-account URLs, and
     * openSuccessPopup passes it as "merId", replaced by the "refeId" extra when confirmed is set.
     */
    int merchantId;
    /**
     * Last encrypted request built by submitSecureRequest. confirmSecurePayment posts this stored
     * instance again, so it must have been set by an earlier submitSecureRequest.
     */
    private PaymentSecureRequest secureRequest;
    String upid2;
    String amount2;
    /**
     * Only accounts whose isVerified flag is "Y", in server order. It stays null until
     * loadAssociatedAccounts gets a success response. Summary builders find the payer by matching
     * the account spinner's nickname against this list.
     */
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
    /**
     * Uncensored beneficiary account from a favourite. resolveAccountAndValidate validates it in
     * place of the masked number shown in accountNumberField.
     */
    String prefilledAccount;
    EditText accountInput;
    Button editButton;
    /**
     * Payee mobile from the "payeeMobile" extra, read only when "isBankAccountBased" is "N".
     * lockAccountFields writes it into the locked mobile field.
     */
    String defaultAccountNumber;
    EditText accountNumberField;
    /**
     * Created only for Gift payments. Its isIpayCustomer flag picks between the merchant and
     * send-anyone paths for limits, fees, URL and request type.
     */
    protected GiftRecipientHeader giftHelper;
    EditText accountInput2;
    /**
     * Created only in send_anyone mode. Its isIpayCustomer and payeeUpid decide whether the
     * transfer goes out as a merchant-style payment to that upid or as a send-anyone request to a
     * mobile number.
     */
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
    /**
     * True when the utilProviderCode extra is "solidWaste". Every check in this class treats it
     * the same as feeEnabled: token-based fee lookup, a fixed amount and the fee shown on the
     * summary.
     */
    boolean customerRequired;
    Button usdButton;
    boolean optionChecked;
    Button khrButton;
    Button thbButton;
    Button fastButton;
    Button bakongButton;
    Button firstOptionButton;
    /**
     * Fee text from the selected Bill24 entry or from a non-zero fee response. Commas are stripped
     * before it goes into the summary, and it is sent as the Bill24 request's fee amount.
     */
    private String feeAmount;
    Button banhjiCloseButton;
    /**
     * Total outstanding of the selected Bill24 entry, already passed through
     * AmountFormatter.formatAmount; populateInvoiceDetails shows it.
     */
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
    /**
     * selectBakongOption, selectFastOption and showPaymentStep each set exactly one of these
     * three. The favourite, confirmed and loadBank paths copy them straight from the bank's Y/N
     * flags instead. They drive the channel in limits, fees, favourites and the external
     * transaction method.
     */
    boolean rftEnabled = false;
    boolean fastEnabled = false;
    boolean bakongEnabled = false;
    /**
     * Set by the two radio listeners, opposite to each other. In buildTransactionLimit they choose
     * between the _MOB and _ACCOUNT channel names.
     */
    boolean mobileMode = false;
    boolean accountMode = true;
    /**
     * Read from the "branch_id" extra for Search_merchant. The branch spinner listener uses its
     * own local id and does not update this field.
     */
    int branchId = -1;
    /**
     * Set only when the "isBankAccountBased" extra exists: false for "N", true for any other
     * value. lockAccountFields and updateTransferOptions use it to choose the account or mobile
     * path.
     */
    boolean firstOptionSelected = false;
    int favId = 0;
    /**
     * Beneficiary id from a favourite. When non-zero, validateInputs turns "*" into "0" in the
     * account number before checking it, and submitPayment sends the id when feesLoaded is set.
     */
    int benefId = 0;
    /**
     * Bank name to account regex, filled by loadBanks. validateInputs looks up the regex by the
     * bank spinner's selected item, which works because the spinner adapter holds the bank names.
     * A repeated name keeps the last regex put.
     */
    HashMap<String, String> bankCodeMap = new HashMap<>();
    /**
     * isBankAccLoaded and accountsLoaded mark that the payee side and the payer accounts are
     * ready. Payment types without a branch lookup set the first one directly in onCreate.
     */
    Boolean isBankAccLoaded = Boolean.FALSE;
    Boolean accountsLoaded = Boolean.FALSE;
    /**
     * bankIndex counts bank spinner selections, accStatus counts payer-account selections and
     * bankStatus counts limit builds that had a currency. While all three equal 1, the account and
     * branch callbacks skip buildTransactionLimit, because exactly one build has already gone out;
     * any further change makes one of them 2 and a reload follows.
     */
    int bankIndex = 0;
    int accStatus = 0;
    int bankStatus = 0;
    /**
     * Set when the intent has a "history" extra and cleared again when additionalApiFlag is set.
     * It selects the confirmed-payment URL, the checkTransactionFee path, submitRePayment after
     * fee confirmation, and locks the beneficiary fields.
     */
    boolean confirmed = false;
    ArrayList<Bank> banks = new ArrayList<>();
    ArrayList<ContactNumber> contactNumbers = new ArrayList<>();
    /**
     * True for the four BILL24 provider codes listed in onCreate. It switches fee handling to the
     * payment-token calls and the summary screen, and it locks the amount to the Bill24 entry.
     */
    boolean feeEnabled = false;
    /**
     * Set when the screen opens from a favourite. Among other effects it skips the account-format
     * check in validateInputs, locks the beneficiary choice in lockAccountFields, and makes
     * submitPayment send isTxnViaBeneficiaryId "Y".
     */
    private boolean feesLoaded = false;
    /**
     * Becomes true once the selected bank offers at least one external channel. Only then do limit
     * requests carry a channel and submitPayment set an external transaction method. It also makes
     * checkFavouriteAndBill skip its server check.
     */
    private boolean isDirty = false;
    /**
     * Set to 2 by showConfirmation; clickFavLable toggles the nickname panel only while it is
     * still 0.
     */
    int errorCode = 0;
    private String selectedCurrency = null;
    /**
     * Fixed account prefix from the "accFormat" extra. The account field's watcher puts it back
     * whenever the text gets shorter than it, and validateAccountInput needs the input to be
     * longer than it.
     */
    private String accFormat = "";
    /**
     * True when a "schedule" extra is present. It skips the account-format check, keeps the bank
     * spinner from re-enabling amount and currency, stops selectCurrency("KHR") on bank change,
     * and marks the request as a scheduler transaction.
     */
    boolean isScheduled = false;
    /**
     * True in send_anyone mode, where the transfer goes to a mobile number through accountSettings
     * rather than to a bank account chosen on the bank spinner.
     */
    private boolean fundTransferMode = false;

    TextView payeeNameView;
    ImageView accountIcon;
    /**
     * Title shown on the summary screen, set in each payee-type branch of onCreate.
     */
    private String paymentTitle;
    private boolean accountPreset;
    RelativeLayout partnerLayout;
    String kycMsg;
    int paymentState;
    private int selectedOption;

    /**
     * The mobile radio sets the one matching the active channel to "Y", and the account radio
     * clears both. validateAccount(String) shows field errors only while the active channel's
     * value is null. buildTransactionLimit sends it as the payee mobile on the _MOB channels.
     */
    String accountNumber, accountNumberAlt;
    /**
     * Payee bank id. It is preset from a favourite or schedule, otherwise it is set to the first
     * bank's id, and it is updated on each bank selection that is not locked.
     */
    int bankId;

    Button closeButton;
    int transactionLimit;

    int selectedIndex;

    int requestCode;
    private boolean loading;
    String bankCode;

    /**
     * Request code for ActNewFavourite; its RESULT_OK carries "nick_name" into saveFavourite.
     */
    private static final int REQ_NEW_FAVOURITE = 1031;
    EditText editPayerId;
    int selectedPosition;
    private int accountLength;
    private boolean isReadPermissionGranted;

    String contactName;
    /**
     * Set when the "fromNfc" extra exists; the back icon then goes to home or pending instead of
     * just finishing.
     */
    boolean fromNfc;

    /**
     * Posts the account and bank id to the account-validation URL. Only a 200 reply reaches
     * validateAccount(String) to update the name field, icon and submit button; any other code
     * just hides the progress indicator. The nicknameView argument is not read.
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
                        if (responseCode == 200) {
                            validateAccount(response);
                        }
                    }
                }, RequestPriority.NORMAL);
    }

    /**
     * The typed account number is appended straight to the Banhji outstanding URL and fetched with
     * GET, with no request body.
     */
    private void loadBanhjiOutstanding() {
        String url = app.getApiUrls().getBanhjiOutstandingUrl() + accountInput.getText().toString();
        String deviceId = DeviceInfo.getDeviceId(ActPaymentCommon.this);
        showProgress(true);

        app.getApiClient(ActPaymentCommon.this)
                .getRequest(null, url, deviceId, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        showProgress(false);
                        if (responseCode == 200) {
                            JsonMapper mapper = new JsonMapper();
                            // Only a 200 reply is parsed as a BanhjiOutstanding; if mapping or
                            // view updates throw, the catch below reads the same body as an error
                            // instead.
                            IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                            try {
                                BanhjiOutstanding banhjiOutstanding = mapper
                                        .fromObject(responseObject.getResponseObject(), BanhjiOutstanding.class);

                                TextView invoice = findViewById(R.id.tvInvoiceNumber);
                                TextView amount = findViewById(R.id.tvBanhjiAmount);
                                TextView dueDate = findViewById(R.id.tvDueDate);

                                // The invoice-number label shows the account text the user
                                // entered, not a value from the response.
                                invoice.setText(accountInput.getText().toString());

                                try {
                                    // The nested try means a formatting failure leaves the amount
                                    // label and the amount field unchanged, while the due date and
                                    // currency below are still applied.
                                    amount.setText(MessageFormat.format("{0} {1}", banhjiOutstanding.getCurrency(),
                                            AmountFormatter.formatForDisplay(banhjiOutstanding.getAmountRemained())));
                                    amountInput.setText(AmountFormatter.formatForInput(banhjiOutstanding.getAmountRemained()));
                                } catch (Exception e) {
                                    // amount fields stay as they were when formatting fails
                                }
                                dueDate.setText(banhjiOutstanding.getDueDate());
                                // The currency buttons are disabled first and then selectCurrency
                                // clicks the response currency through code, so the user cannot
                                // switch away from the bill's currency. For example, a response in
                                // "USD" selects USD and reloads limits for it.
                                setCurrencyButtonsEnabled(false);
                                selectCurrency(banhjiOutstanding.getCurrency());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Fallback after a parse failure: the body is read again as a
                                // wrapper holding an IpayError. "504" gets the connection dialog,
                                // a message is shown as sent, and otherwise a generic server error
                                // appears. onRequestFailed runs after each of these.
                                responseObject = mapper.fromJson(response, IpayResponseObject.class);
                                IpayError ipayError = mapper.fromJson((responseObject.getResponseObject().toString()), IpayError.class);
                                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                    showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                                } else if (ipayError.getErrorMessage() != null) {
                                    showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                                app.getApiUrls().onRequestFailed();
                            }
                        } else {
                            // A non-200 status shows the generic server error without reading the
                            // body.
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                });
    }

    private void loadBill24Outstanding() {
        // Builds the Bill24 request from the trimmed account text and utilityMerchantId, with the
        // currency sent empty. The response is read as an array of bill entries, each with its own
        // currency.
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
                        JsonMapper mapper = new JsonMapper();
                        IpayResponseObject responseObject;
                        IpayResponseArray responseArray;
                        IpayError ipayError;
                        if (responseCode == 200) {
                            try {
                                responseArray = mapper.fromJson(response, IpayResponseArray.class);
                                JSONArray array = new JSONArray(responseArray.getResponseObject().toString());
                                StringBuilder currencyList = new StringBuilder();
                                bill24OutstandingResponses = new ArrayList<>();

                                // Each entry is kept in bill24OutstandingResponses and its
                                // currency is appended with a trailing "|". Entries in KHR and
                                // then USD give "KHR|USD|", which the next step cuts to "KHR|USD".
                                for (int i = 0; i < array.length(); i++) {
                                    Bill24OutstandingResponse billDetail = mapper.fromJson(array.get(i).toString(), Bill24OutstandingResponse.class);
                                    bill24OutstandingResponses.add(billDetail);
                                    currencyList.append(billDetail.getCurrency()).append("|");
                                }
                                if (currencyList.toString().endsWith("|")) {
                                    currencyList = new StringBuilder(currencyList.substring(0, currencyList.length() - 1));
                                }
                                if (!ActPaymentCommon.this.isBlank(currencyList.toString())) {
                                    // The list is written into the intent's "currencies" extra
                                    // because initCurrencyButtons reads only that extra.
                                    // Re-running it shows just the returned currencies and
                                    // auto-clicks one when there is exactly one, or the first when
                                    // several are allowed under Bill24.
                                    getIntent().putExtra("currencies", currencyList.toString());
                                    initCurrencyButtons();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                responseObject = mapper.fromJson(response, IpayResponseObject.class);
                                ipayError = mapper.fromJson((responseObject.getResponseObject().toString()), IpayError.class);
                                if (ipayError.getErrorMessage() != null) {
                                    showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            // On a non-200 status the body is still expected to be a wrapper
                            // holding an IpayError; only "504" gets its own dialog.
                            responseObject = mapper.fromJson(response, IpayResponseObject.class);
                            ipayError = mapper.fromJson((responseObject.getResponseObject().toString()), IpayError.class);
                            if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }, RequestPriority.NORMAL);
    }

    private boolean validateInputs() {
        // Checks the fund-transfer beneficiary form and returns true when an error was found, the
        // opposite sense of validateInput. The first matching branch sets the field error and
        // focus; later checks are not run.
        boolean cancel = false;
        View focusView = null;

        String acno = accountNumberField.getText().toString();
        String bname = accountInput2.getText().toString();
        String mobileReceiver = altAccountInput.getText().toString();
        // With a favourite beneficiary id the account arrives masked, so "12**5678" is checked as
        // "12005678".
        if (benefId != 0) {
            acno = acno.replace("*", "0");
        }
        // Side effect: benefName is overwritten with the beneficiary-name text even when
        // validation later fails.
        benefName = bname;
        String mobileSender = editPayerMobile.getText().toString();

        // For RFT or Bakong in account mode (mobile radio unchecked) the account number must not
        // be blank.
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
        } else if (fundTransferMode && !PhoneValidator.isValid(altAccountInput.getText().toString())) {
            altAccountInput.requestFocus();
            altAccountInput.setError(getString(R.string.error_invalid_mobile));
            return true;
        }

        // focusView is non-null whenever cancel is true, because each branch that sets cancel also
        // sets focusView.
        if (cancel) {
            focusView.requestFocus();
            return true;
        } else {
            return false;
        }
    }

    private void loadPurpose(String typeCode) {
        // Loads the purpose list for a transaction type; the response decides the remark field's
        // starting text and whether it can be edited.
        String url = app.getApiUrls().getPurposeUrl(typeCode);
        String deviceId = DeviceInfo.getDeviceId(ActPaymentCommon.this);

        showProgress(true);

        app.getApiClient(ActPaymentCommon.this)
                .getRequest(null, url, deviceId, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String response, int responseCode) {
                        Log.d(TAG, "getRemarks | onRequestComplete: " + response);
                        showProgress(false);
                        JsonMapper mapper = new JsonMapper();
                        IpayResponseObject responseObject;
                        IpayError ipayError;

                        if (responseCode == 200) {
                            try {
                                responseObject = mapper.fromJson(response, IpayResponseObject.class);
                                purposeResponse = mapper.fromObject(responseObject.getResponseObject(), PurposeResponse.class);
                                boolean isFixed = purposeResponse.isFreezed();

                                // A frozen purpose fills the remark and locks it; otherwise the
                                // default purpose is used when flagged as default, else the field
                                // is cleared. For example, isFreezed true with frozen purpose
                                // "Rent" gives a disabled field reading "Rent".
                                remarkInput.setText(isFixed ? purposeResponse.getFreezedPurpose() : purposeResponse.isDefault() ?
                                        purposeResponse.getDefaultPurpose() : "");
                                remarkInput.setFocusable(!isFixed);
                                remarkInput.setEnabled(!isFixed);
                                remarkInput.setCursorVisible(!isFixed);
                            } catch (Exception e) {
                                e.printStackTrace();
                                responseObject = mapper.fromJson(response, IpayResponseObject.class);
                                ipayError = mapper.fromJson((responseObject.getResponseObject().toString()), IpayError.class);
                                if (ipayError.getErrorMessage() != null) {
                                    showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            // Non-200 replies must still hold an error wrapper; "504" gets the
                            // connection dialog and anything else the generic server error.
                            responseObject = mapper.fromJson(response, IpayResponseObject.class);
                            ipayError = mapper.fromJson((responseObject.getResponseObject().toString()), IpayError.class);
                            if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                });
    }

    private void verifyAccountWithNetwork(String account, String network, String bankCode, TextView nicknameView, int bankId) {
        // Like verifyAccount but also sends the bank code and a network name ("RFT" or "BAKONG").
        // On 200 the same validateAccount(String) updates the form; other codes get the error
        // dialogs here.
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
                        IpayResponseObject responseObject;
                        JsonMapper mapper = new JsonMapper();
                        if (responseCode == 200) {
                            validateAccount(response);
                        } else {
                            responseObject = mapper.fromJson(response, IpayResponseObject.class);
                            IpayError ipayError = mapper.fromJson((responseObject.getResponseObject().toString()), IpayError.class);
                            if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }, RequestPriority.NORMAL);
    }

    private void resolveAccountAndValidate(String accountNumber, String network, String bankCode, int bankId) {
        // When the intent carries a transaction_id, the payee account is first fetched for that
        // transaction and the fetched number is validated. Otherwise prefilledAccount, when set,
        // wins over the typed number.
        if (getIntent().getIntExtra("transaction_id", -1) != -1) {
            String url = app.getUrls().getTransactionBankAccountUrl(String.valueOf(getIntent().getIntExtra("transaction_id", -1)));
            String deviceId = DeviceInfo.getDeviceId(this);
            showProgress(true);
            // This request goes through the application base context rather than the activity,
            // unlike most calls in this class.
            app.getApiRequester(app.getBaseContext()).get(null, url, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String response, int responseCode) {
                    showProgress(false);
                    if (responseCode == 200) {
                        JsonMapper mapper = new JsonMapper();
                        IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                        // A 200 reply can still fail at the response-code level; that case is
                        // shown from the IpayError inside the body.
                        if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                            String object = responseObject.getResponseObject().toString();
                            TransactionBankAccountNumber bankAccountNumber = mapper.fromJson(object, TransactionBankAccountNumber.class);
                            bankAccount = bankAccountNumber.getBankAccount();
                            validateAccountAndShowSummary(bankAccount, network, bankCode, bankId);
                        } else {
                            IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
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

    private void validateAccountAndShowSummary(String enteredAccountNumber, String network, String bankCode, int bankId) {
        // Validates the payee account on the chosen network and, on success, builds the
        // PaymentSummary and opens ActPaymentSummary with request code 1032. On a failed
        // validation it re-enables submit and shows the server message.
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
                // The body is parsed into the wrapper before the status is checked, so error
                // replies must use the same wrapper shape.
                IpayResponseObject ipayResponseObject = mapper.fromJson(response, IpayResponseObject.class);
                if (responseCode == 200) {
                    BakongAccountValidationResponse bakongAccountValidationResponse = mapper.fromJsonTree(ipayResponseObject.getResponseObject(), BakongAccountValidationResponse.class);
                    if (ResponseCode.success.matches(ipayResponseObject.getResponseCode())) {
                        // KYC values from this validation are kept in kycStatus2 and kycMessage2,
                        // apart from the ones validateBakongAccount sets.
                        kycStatus2 = bakongAccountValidationResponse.getKycStatus();
                        kycMessage2 = bakongAccountValidationResponse.getKycMessage();

                        PaymentSummary summary = new PaymentSummary();
                        summary.setLogo(logoUrl);
                        summary.setPaymentTitle(paymentTitle);
                        // A single payer account is used directly. With several, the payer is the
                        // one whose nickname equals the spinner text; if none matches, the payer
                        // fields stay unset.
                        if (associatedAccounts.size() == 1) {
                            summary.setPayerBank(associatedAccounts.get(0).getBank());
                            summary.setPayerBankAcc(associatedAccounts.get(0).getAccountNo());
                            summary.setPayerBankAccName(associatedAccounts.get(0).getNickname());
                        } else {
                            String selectedAccount = accountSpinner.getSelectedItem().toString();
                            for (int i = 0; i < associatedAccounts.size(); i++) {
                                if (selectedAccount.equals(associatedAccounts.get(i).getNickname())) {
                                    summary.setPayerBank(associatedAccounts.get(i).getBank());
                                    summary.setPayerBankAcc(associatedAccounts.get(i).getAccountNo());
                                    summary.setPayerBankAccName(associatedAccounts.get(i).getNickname());
                                    break;
                                }
                            }
                        }
                        summary.setPaymentType(paymentType.name());
                        // For fund transfers the payee name shown is the selected bank's name, and
                        // the payee number is the mobile when the mobile radio is checked under
                        // RFT or Bakong, else the account number.
                        if (paymentType == MerchantType.Fund_transfer) {
                            summary.setPayeeName(bankSpinner.getSelectedItem().toString());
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
                        // Commas are removed before stripCommas, so "1,250.00" becomes "1250.00".
                        summary.setAmount(AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")));
                        // Fee lines appear only for Bill24 and solid-waste payments; feeAmount
                        // must already be set by clickCurrencyType or the fee check.
                        if (feeEnabled || customerRequired) {
                            summary.setShouldShowFee(true);
                            summary.setFeeAmount(AmountTextWatcher.stripCommas(feeAmount.replace(",", "")));
                        }
                        if (kycStatus2 != null) {
                            summary.setKycStatus(kycStatus2);
                            summary.setKycMessage(kycMessage2);
                        }
                        Intent intent = new Intent(ActPaymentCommon.this, ActPaymentSummary.class);
                        intent.putExtra("summary", summary);
                        startActivityForResult(intent, 1032);
                    } else {
                        submitButton.setEnabled(true);
                        IpayError failure = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if (failure.getErrorMessage() != null) {
                            showError(getString(R.string.error), failure.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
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
        // Input only counts as entered when it is longer than the fixed prefix; with accFormat
        // "012" the text "012" is treated as empty and "0125" is checked. Without an "accRegex"
        // extra any longer input is accepted.
        if (!TextUtils.isEmpty(accountInput.getText()) && accountInput.getText().length() > accFormat.length()) {
            if (getIntent().hasExtra("accRegex")) {
                String regex = getIntent().getStringExtra("accRegex");
                if (accountInput.getText().toString().matches(regex)) {
                    return false;
                }
                // The error message uses the provider's "label_text" extra; the method returns
                // true here to report the error.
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

    private void lockAccountFields() {
        // Does nothing unless the beneficiary is preset by favourite, history or accountPreset. It
        // then clicks the matching radio in code, so the radio listeners update the mode, layouts
        // and limits, and then disables the other option.
        if (feesLoaded || confirmed || accountPreset) {
            if (firstOptionSelected) {
                accountRadio.performClick();
                bakongRadio.setEnabled(false);
            } else {
                // For a preset mobile beneficiary it fills the locked mobile field from
                // defaultAccountNumber and hides the contact-picker icon so the number cannot be
                // replaced.
                bakongRadio.performClick();
                accountIcon.setVisibility(View.GONE);
                altAccountInput.setText(defaultAccountNumber);
                altAccountInput.setEnabled(false);
                accountRadio.setEnabled(false);
            }
        }
    }

    private void updateTransferOptions() {
        // The limit build at the start does nothing until a currency is selected. The rest applies
        // the channel flags to the external-channel row.
        buildTransactionLimit();
        if (rftEnabled || fastEnabled || bakongEnabled) {
            isDirty = true;
            externalBankLayout.setVisibility(View.VISIBLE);
            // With no preset channel and account-based beneficiary, RFT and FAST stay open and
            // Bakong is disabled. With no preset channel and mobile-based beneficiary, control
            // falls through to showPaymentStep(true), which picks RFT.
            if (transferType == null) {
                if (firstOptionSelected) {
                    fastButton.setEnabled(true);
                    firstOptionButton.setEnabled(true);
                    bakongButton.setEnabled(false);
                    return;
                }
            } else if (!transferType.equalsIgnoreCase(FundTransferType.RFT.name())) {
                if (transferType.equalsIgnoreCase(FundTransferType.FAST.name())) {
                    selectFastOption(true);
                } else if (transferType.equalsIgnoreCase(FundTransferType.BAKONG.name())) {
                    selectBakongOption(true);
                }
                return;
            }
            showPaymentStep(true);
            return;
        }
        // No external channel means the channel row is hidden and the flags stay false.
        externalBankLayout.setVisibility(View.GONE);
    }

    private void setupViews() {
        // Opens the purpose picker over the remark field; choosing a purpose replaces the remark
        // and puts the cursor at its end.
        findViewById(R.id.viewRemark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A frozen purpose list means the remark cannot be changed through the dialog.
                // Nothing opens until the purposes have loaded.
                if (purposeResponse == null || purposeResponse.isFreezed()) return;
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


        // onNewIntent normally sets transactionType before this runs; the default here covers it
        // still being null.
        if (transactionType == null) {
            transactionType = TransactionType.FUND_TRANSFER;
        }

        // The purpose list always loads for the resolved transaction type, so the remark field can
        // change after the screen appears.
        loadPurpose(transactionType.getName());

        if (remarkInput != null) {
            // Only the first character of an empty remark is filtered: if the inserted text starts
            // with one of the listed symbols, the whole insertion is dropped. Pasting "#abc" into
            // an empty field inserts nothing, while "a#" is accepted.
            remarkInput.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.length() == 0) {
                        return source;
                    }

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
                    // Runs after each remark edit and sets the submit button from the remark
                    // alone: an empty remark greys it out and disables it, a non-empty one enables
                    // it, whatever other state had set it.
                    int length = remarkInput.getText().length();
                    submitButton.setEnabled(length != 0);
                    submitButton.setBackground(getDrawable(length != 0 ?
                            R.drawable.register_step_one_btn : R.drawable.btn_grey));
                }
            });
        }
    }

    final void submitSecurePayment(PaymentSecureRequest requestBody) {
        // Chooses the endpoint from state and posts the encrypted request. SecurePaymentHandler
        // receives the response together with the request.
        showProgress(true);

        String url = "";
        // confirmed takes precedence over paymentType and always uses the confirmed-payment URL.
        // If paymentType is null or matches no branch, url stays empty.
        if (confirmed) {
            url = app.getUrls().getConfirmedPaymentUrl();
        } else if (paymentType == MerchantType.Normal_merchant
                || paymentType == MerchantType.Customer_payment
                || paymentType == MerchantType.Bill_Split) {
            url = app.getUrls().getMerchantPaymentUrl();
        } else if (paymentType == MerchantType.Utility_merchant) {
            url = app.getUrls().getUtilityPaymentUrl();
        } else if (paymentType == MerchantType.Fund_transfer) {
            // In send_anyone mode an iPay customer is paid through the merchant URL and anyone
            // else through the external-transfer URL; accountSettings is always set in that mode.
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

        // Header choice order: a non-blank EMV payload is sent as "emvString"; otherwise Bill24
        // and solid-waste payments send paymentToken; any other case is a plain post.
        if (!isBlank(emvData)) {
            ApiRequester requester = app.getApiRequester(this);
            requester.postWithPayment(requestBody, url, deviceId, new SecurePaymentHandler(this, requestBody), RequestPriority.NORMAL, emvData, "emvString");
        } else if (feeEnabled || customerRequired) {
            ApiRequester requester = app.getApiRequester(this);
            requester.postWithPayment(requestBody, url, deviceId, new SecurePaymentHandler(this, requestBody), RequestPriority.NORMAL, paymentToken, "paymentToken");
        } else {
            ApiRequester requester = app.getApiRequester(this);
            requester.post(requestBody, url, deviceId, new SecurePaymentHandler(this, requestBody), RequestPriority.NORMAL);
        }
    }

    private void loadAssociatedAccounts() {
        // Fetches the customer's associated accounts and keeps only verified ones. The default
        // account's upid goes into the field named amount, which submitPayment uses as the payer
        // and the spinner listener updates.
        final int id = app.getUrls().getCustomerId();
        final String url = app.getUrls().getAssociatedAccountsUrlPrefix() + id + app.getUrls().getAssociatedAccountsUrlSuffix();
        final String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiRequester(this).get(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                // A non-200 status is not reported to the user; the progress indicator is still
                // hidden at the end.
                if (responseCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        int defaultPosition = 0;
                        final List<String> upids = new ArrayList<>();
                        List<String> accountNames = new ArrayList<>();
                        IpayResponseArray responseArray = mapper.fromJson(response, IpayResponseArray.class);
                        // A non-success response code skips the loop, leaving associatedAccounts
                        // as it was and the name list empty.
                        if (ResponseCode.success.matches(responseArray.getResponseCode())) {
                            JSONArray payerAccounts = new JSONArray(responseArray.getResponseObject().toString());
                            associatedAccounts = new ArrayList<>();
                            for (int i = 0; i < payerAccounts.length(); i++) {
                                AssociatedBankAccount bankAccount = mapper.fromJson(payerAccounts.get(i).toString(), AssociatedBankAccount.class);
                                if (bankAccount.getIsVerified().equalsIgnoreCase("Y")) {
                                    associatedAccounts.add(bankAccount);
                                    upids.add(bankAccount.getUpid());
                                    accountNames.add(bankAccount.getNickname() == null ? "No nickname"
                                            : bankAccount.getNickname());
                                    // defaultPosition is the index in the filtered list. For
                                    // example, an unverified account followed by a verified
                                    // default account gives position 0.
                                    if (bankAccount.getIsDefault().equalsIgnoreCase("Y")) {
                                        defaultPosition = upids.size() - 1;
                                        amount = bankAccount.getUpid();
                                    }
                                }
                            }
                        }
                        // accountsLoaded becomes true even when no account was added.
                        accountsLoaded = true;
                        // The spinner is used only for more than one verified account. With zero
                        // or one, the accounts row is hidden and the single selection is counted
                        // once through accStatus.
                        if (accountNames.size() > 1) {
                            ArrayAdapter arrayAdapter = new ArrayAdapter(ActPaymentCommon.this, android.R.layout.simple_spinner_item, accountNames);
                            arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                            accountSpinner.setAdapter(arrayAdapter);
                            accountSpinner.setSelection(defaultPosition);
                            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The first callback after setSelection counts as the first
                                    // selection. Each later pick changes the payer upid and
                                    // triggers a limit reload unless the counter rule for one
                                    // initial build holds.
                                    accStatus++;
                                    amount = upids.get(position);
                                    if (accountsLoaded && isBankAccLoaded) {
                                        if (accStatus != 1 || bankIndex != 1 || bankStatus != 1) {
                                            buildTransactionLimit();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                        } else {
                            accStatus++;
                            if (accountsLoaded && isBankAccLoaded) {
                                if (accStatus != 1 || bankIndex != 1 || bankStatus != 1) {
                                    buildTransactionLimit();
                                }
                            }
                            cusAccountsLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Parse errors fall back to reading an IpayError from the same body, with
                        // the usual 504, message or generic-error choice.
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
                showProgress(false);
            }
        });
    }

    private void buildTransactionLimit() {

        if (currencyType != null) {
            // bankStatus counts builds that had a currency; the account and branch callbacks
            // compare it to 1 to skip a second request at start-up.
            bankStatus = bankStatus + 1;
            // Normal, customer and bill-split payments use the CUSTOMER_MERCHANT request with the
            // payer upid and the payee upid.
            if (paymentType == MerchantType.Normal_merchant || paymentType == MerchantType.Customer_payment || paymentType == MerchantType.Bill_Split) {
                TransLimitCusMerchant limitObj = new TransLimitCusMerchant();
                limitObj.setPayer(amount);
                limitObj.setPayee(upid);
                limitObj.setTransactionType("CUSTOMER_MERCHANT");
                limitObj.setTxnCurrencyType(currencyType.name());
                loadTransactionLimits(limitObj);
            } else if (paymentType == MerchantType.Utility_merchant) {
                TransLimitUtility limitObj = new TransLimitUtility();
                limitObj.setPayer(amount);
                limitObj.setUtilityMerchant(String.valueOf(utilityMerchantId));
                limitObj.setTransactionType("UTILITY_PAYMENT");
                limitObj.setTxnCurrencyType(currencyType.name());
                loadTransactionLimits(limitObj);
            } else if (paymentType == MerchantType.Web_merchant || paymentType == MerchantType.Instrument_merchant) {
                TransLimitInstrument limitObj = new TransLimitInstrument();
                limitObj.setPayer(amount);
                limitObj.setInstrumentReference(instrumentRef);
                limitObj.setTransactionType("INSTRUMENT_PAYMENT");
                limitObj.setTxnCurrencyType(currencyType.name());
                loadTransactionLimits(limitObj);
            } else if (paymentType == MerchantType.Fund_transfer && !fundTransferMode) {
                TransLimitFundTranfer limitObj = new TransLimitFundTranfer();
                limitObj.setPayer(amount);
                limitObj.setPlatform("Android");
                limitObj.setPayeeBankId(String.valueOf(bankId));
                limitObj.setDeviceId(app.getPrefs().getDeviceId());
                limitObj.setTransactionType("FUND_TRANSFER");
                limitObj.setTxnCurrencyType(currencyType.name());
                // The channel is sent only after a bank with external channels was chosen. For
                // example, rftEnabled with mobileMode sends "RFT_MOB" and accountNumber as the
                // payee mobile, and fastEnabled always sends "FAST_ACCOUNT".
                if (isDirty) {
                    if (rftEnabled) {
                        if (mobileMode) {
                            limitObj.setChannel("RFT_MOB");
                            limitObj.setPayeeMobile(accountNumber);
                        } else if (accountMode) {
                            limitObj.setChannel("RFT_ACCOUNT");
                        }
                    } else if (bakongEnabled) {
                        if (mobileMode) {
                            limitObj.setChannel("BAKONG_MOB");
                            limitObj.setPayeeMobile(accountNumberAlt);
                        } else if (accountMode) {
                            limitObj.setChannel("BAKONG_ACCOUNT");
                        }
                    } else if (fastEnabled) {
                        limitObj.setChannel("FAST_ACCOUNT");
                    }
                } else {
                    // Without isDirty the channel is sent as null.
                    limitObj.setChannel(null);
                }
                loadTransactionLimits(limitObj);
            } else if (paymentType == MerchantType.Loan_against_FD_repayment) {
                // Loan repayment sends no limit request and just hides the balance row, so
                // minAmount and maxAmount stay unset for it.
                balanceLayout.setVisibility(View.GONE);
            } else if ((paymentType == MerchantType.Fund_transfer && fundTransferMode) || paymentType == MerchantType.Gift) {
                // Send-anyone and gift payments use the CUSTOMER_MERCHANT limits when the
                // recipient is an iPay customer, else SEND_ANYONE limits keyed by the recipient's
                // mobile number.
                boolean isIpayCustomer = accountSettings != null && accountSettings.isIpayCustomer;
                if((giftHelper != null && giftHelper.isIpayCustomer) || isIpayCustomer){
                    TransLimitCusMerchant limitObj = new TransLimitCusMerchant();
                    limitObj.setPayer(amount);
                    limitObj.setPayee(fundTransferMode ? accountSettings.payeeUpid : upid);
                    limitObj.setTransactionType("CUSTOMER_MERCHANT");
                    limitObj.setTxnCurrencyType(currencyType.name());
                    loadTransactionLimits(limitObj);
                } else {
                    TransLimitSendAnyOne limitObj = new TransLimitSendAnyOne();
                    limitObj.setPayer(amount);
                    limitObj.setPayeeMobile(fundTransferMode ? altAccountInput.getText().toString().trim() : giftHelper.voucherResponse.getReceiverMobile());
                    limitObj.setTransactionType("SEND_ANYONE");
                    limitObj.setTxnCurrencyType(currencyType.name());
                    loadTransactionLimits(limitObj);
                }
            }
        }
    }

    private void setupBankSpinner(ArrayList<Bank> bankDetail) {

        List<Integer> mIdList = new ArrayList<>();
        List<String> mNameList = new ArrayList<>();
        int defaultIndex = 0;
        for (Bank b : bankDetail) {
            // defaultIndex is the list position of the preset id: for bank ids 3, 7 and 9 with
            // bankId 7 it is 1. If the id is absent it stays 0.
            if (bankId != 0 && b.getId() == bankId) {
                defaultIndex = mIdList.size();
            }
            mIdList.add(b.getId());
            mNameList.add(b.getName());
        }
        ArrayAdapter<String> bankAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mNameList);
        bankAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        bankSpinner.setAdapter(bankAdapter);

        if (bankId != 0) {
            bankSpinner.setSelection(defaultIndex);
            bankSpinner.setEnabled(false);
        } else {
            bankId = mIdList.get(0);
        }
        // Marks the payee side ready for the counter rule, since fund transfers have no branch
        // account to wait for.
        isBankAccLoaded = true;
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                bankIndex++;
                // With a favourite, history or schedule the selection does not change bankId or
                // the channel buttons. Favourite and history re-enable amount and currency and
                // re-apply the preset channel; schedule alone keeps them disabled. Limits reload
                // either way.
                if ((feesLoaded || confirmed) || isScheduled) {
                    if (confirmed || feesLoaded) {
                        amountInput.setEnabled(true);
                        setCurrencyButtonsEnabled(true);
                        updateTransferOptions();
                    } else {
                        amountInput.setEnabled(false);
                        setCurrencyButtonsEnabled(false);
                    }
                    buildTransactionLimit();
                    return;
                }
                bankId = mIdList.get(i);
                if (accountsLoaded && isBankAccLoaded && accStatus == 1) {
                    if (bankIndex == 1 && bankStatus == 1) {
                    }
                }
                // Channel buttons show only for the channels the bank flags "Y"; a bank with no
                // external channel hides the whole row.
                if (bankDetail.get(i).getIsFastEnabled().equalsIgnoreCase("N") && bankDetail.get(i).getIsRftEnabled().equalsIgnoreCase("N") && bankDetail.get(i).getIsBakongEnabled().equalsIgnoreCase("N")) {
                    externalBankLayout.setVisibility(View.GONE);
                } else {
                    externalBankLayout.setVisibility(View.VISIBLE);
                    if (bankDetail.get(i).getIsFastEnabled().equalsIgnoreCase("Y")) {
                        fastButton.setVisibility(View.VISIBLE);
                    } else {
                        fastButton.setVisibility(View.GONE);
                    }
                    if (bankDetail.get(i).getIsRftEnabled().equalsIgnoreCase("Y")) {
                        firstOptionButton.setVisibility(View.VISIBLE);
                    } else {
                        firstOptionButton.setVisibility(View.GONE);
                    }
                    if (bankDetail.get(i).getIsBakongEnabled().equalsIgnoreCase("Y")) {
                        bakongButton.setVisibility(View.VISIBLE);
                    } else {
                        bakongButton.setVisibility(View.GONE);
                    }
                }
                // When all three channels are offered none is preselected: flags and icons are
                // cleared, buttons are reset to unselected, and amount (outside send_anyone mode)
                // and currency stay disabled until the user picks a channel.
                if (bankDetail.get(i).getIsFastEnabled().equalsIgnoreCase("Y") && bankDetail.get(i).getIsRftEnabled().equalsIgnoreCase("Y") && bankDetail.get(i).getIsBakongEnabled().equalsIgnoreCase("Y")) {
                    // every channel is available, so none is preselected
                    isDirty = true;
                    if (!fundTransferMode)
                        amountInput.setEnabled(false);
                    rftEnabled = false;
                    fastEnabled = false;
                    bakongEnabled = false;
                    checkIcon.setVisibility(View.GONE);
                    pendingIcon.setVisibility(View.GONE);
                    bakongIcon.setVisibility(View.GONE);
                    firstOptionButton.setBackground(getDrawable(R.drawable.background_selected));
                    firstOptionButton.setTextColor(getResources().getColor(R.color.dark_grey));
                    fastButton.setBackground(getDrawable(R.drawable.background_selected));
                    fastButton.setTextColor(getResources().getColor(R.color.dark_grey));
                    bakongButton.setBackground(getDrawable(R.drawable.background_selected));
                    bakongButton.setTextColor(getResources().getColor(R.color.dark_grey));
                    setCurrencyButtonsEnabled(false);
                } else if (bankDetail.get(i).getIsFastEnabled().equalsIgnoreCase("Y")) {
                    isDirty = true;
                    selectFastOption(false);
                } else if (bankDetail.get(i).getIsRftEnabled().equalsIgnoreCase("Y")) {
                    isDirty = true;
                    showPaymentStep(false);
                } else if (bankDetail.get(i).getIsBakongEnabled().equalsIgnoreCase("Y")) {
                    isDirty = true;
                    selectBakongOption(false);
                } else {
                    // With no external channel the form falls back to a plain account transfer:
                    // account row shown, mobile rows hidden, currency row hidden but its buttons
                    // enabled.
                    isDirty = false;
                    checkIcon.setVisibility(View.GONE);
                    pendingIcon.setVisibility(View.GONE);
                    bakongIcon.setVisibility(View.GONE);
                    currencyLayout.setVisibility(View.GONE);
                    mobileNoLayout.setVisibility(View.GONE);
                    benefAcNoLayout.setVisibility(View.VISIBLE);
                    payerMobileLayout.setVisibility(View.GONE);
                    setCurrencyButtonsEnabled(true);
                }
                // Without a schedule each bank selection resets the currency to KHR, which through
                // clickCurrencyType reloads limits.
                if (!getIntent().getExtras().containsKey("schedule")) selectCurrency("KHR");

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });


    }

    private void setupBranchSpinner(ArrayList<MerchantBranch> merchantBranches) {

        List<String> branchNames = new ArrayList<>();
        List<Integer> branchIds = new ArrayList<>();

        // A single branch is loaded straight away and its spinner row hidden, so no selection
        // event is needed.
        if (merchantBranches.size() == 1) {
            loadBranchBankAcc(merchantBranches.get(0).getId());
            merchantBranchLayout.setVisibility(View.GONE);
            return;
        }

        for (MerchantBranch branch : merchantBranches) {
            branchIds.add(branch.getId());
            branchNames.add(branch.getBranchName());
        }

        ArrayAdapter<String> branchAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, branchNames);
        branchAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        merchantBranchSpinner.setAdapter(branchAdapter);


        // Each selection, including the first one the spinner reports after setAdapter, loads that
        // branch's bank account and so replaces upid.
        merchantBranchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int branchId = branchIds.get(i);
                loadBranchBankAcc(branchId);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    // Turns a number with +855 or 855 country code into the local form starting with 0
    private String formatPhone(String mobileNo) {

        // Examples: "+85512345678" and "85512345678" both become "012345678"; "12345678" becomes
        // "012345678"; a number already starting with "0" is returned unchanged.
        if (mobileNo.startsWith("+855")) {
            mobileNo = "0" + mobileNo.substring(4);
        } else if (mobileNo.startsWith("855")) {
            mobileNo = "0" + mobileNo.substring(3);
        } else if (!mobileNo.startsWith("0")) {
            mobileNo = "0" + mobileNo;
        }
        return mobileNo;
    }

    // Keeps only the letters and space separators of source between start and end
    private CharSequence keepLettersAndSpaces(CharSequence source, int start, int end) {
        StringBuilder kept = new StringBuilder();
        // The loop steps by code point, so a surrogate pair is kept or dropped as one character.
        // "Ann5 Lee" yields "Ann Lee" because the digit is neither a letter nor a space separator.
        for (int i = start; i < end; ) {
            int cp = Character.codePointAt(source, i);
            if (Character.isLetter(cp) || Character.getType(cp) == Character.SPACE_SEPARATOR) {
                kept.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return kept;
    }

    private void saveFavourite(String favAlias, String isUtiAcChangeable) {
        // Saves the current payee as a favourite under the nickname from ActNewFavourite; the
        // request type follows paymentType. On a success code the user sees the saved dialog and
        // openHomeOrPending runs.
        if (paymentType == MerchantType.Utility_merchant) {
            UtilityFavRequest favReq = new UtilityFavRequest();
            favReq.setNickname(favAlias);
            favReq.setUtilityCustAccountNo(accountInput.getText().toString());
            favReq.setUtilityMerchantId(utilityMerchantId);
            favReq.setIsUtilityAccountChangable(isUtiAcChangeable);

            showProgress(true);
            new FavouriteApi().addFavourite(this, MerchantType.Utility_merchant, favReq, new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    if (ResponseCode.success.matches(response.getResponseCode())) {
                        showProgress(false);
                        showError(getString(R.string.success), getString(R.string.fav_save_success), DialogType.SUCCESS, getString(R.string.err_continue));
                        openHomeOrPending();
                    }

                }
            });

        } else if (paymentType == MerchantType.Normal_merchant || paymentType == MerchantType.Instrument_merchant) {
            MerchantFavRequest favReq = new MerchantFavRequest();
            favReq.setNickname(favAlias);
            favReq.setMerchantUpid(upid);
            showProgress(true);
            new FavouriteApi().addFavourite(this, MerchantType.Normal_merchant, favReq, new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    if (ResponseCode.success.matches(response.getResponseCode())) {
                        showProgress(false);
                        showError(getString(R.string.success), getString(R.string.fav_save_success), DialogType.SUCCESS, getString(R.string.err_continue));
                        openHomeOrPending();
                    }

                }
            });
        } else if (paymentType == MerchantType.Fund_transfer) {
            // Fund-transfer favourites are saved only after the beneficiary form passes
            // validateInputs; an invalid form returns silently with the field error shown.
            if (validateInputs())
                return;
            FundtransferFavRequest favReq = new FundtransferFavRequest();
            favReq.setPayeeBankId(bankId);
            // Beneficiary id 0 with both flags "N" saves the raw account or mobile rather than a
            // stored beneficiary.
            favReq.setBeneficiaryId(0);
            favReq.setIsBeneficiaryAccNo("N");
            favReq.setBeneficiaryName(accountInput2.getText().toString());
            favReq.setIsTxnViaBeneficiaryId("N");
            favReq.setNickname(favAlias);

            if (rftEnabled) {
                favReq.setTxnChannel(FundTransferType.RFT.name());
            } else if (fastEnabled) {
                favReq.setTxnChannel(FundTransferType.FAST.name());
            } else if (bakongEnabled) {
                favReq.setTxnChannel(FundTransferType.BAKONG.name());
            }

            // In mobile mode RFT numbers are normalised with formatPhone while Bakong numbers are
            // saved as typed; in account mode the account number is saved.
            if ((rftEnabled || bakongEnabled) && bakongRadio.isChecked()) {
                String mobileNo = rftEnabled ? formatPhone(altAccountInput.getText().toString()) : altAccountInput.getText().toString();
                favReq.setPayeeMobile(mobileNo);
            } else {
                favReq.setPayeeAccountNo(accountNumberField.getText().toString());
            }
            showProgress(true);
            new FavouriteApi().addFavourite(this, MerchantType.Fund_transfer, favReq, new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    showProgress(false);
                    if (ResponseCode.success.matches(response.getResponseCode())) {
                        showError(getString(R.string.success), getString(R.string.fav_save_success), DialogType.SUCCESS, getString(R.string.err_continue));
                        openHomeOrPending();
                    }

                }
            });
        }

    }

    private void selectBakongOption(boolean fromSpinner) {
        // Selects Bakong: shows the currency row, allows USD and KHR but not THB, and highlights
        // only the Bakong button and icon.
        currencyLayout.setVisibility(View.VISIBLE);
        rftEnabled = false;
        fastEnabled = false;
        bakongEnabled = true;
        firstOptionButton.setBackground(getDrawable(R.drawable.background_selected));
        firstOptionButton.setTextColor(getResources().getColor(R.color.dark_grey));
        fastButton.setBackground(getDrawable(R.drawable.background_selected));
        fastButton.setTextColor(getResources().getColor(R.color.dark_grey));
        bakongButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
        bakongButton.setTextColor(getResources().getColor(R.color.white));
        checkIcon.setVisibility(View.GONE);
        pendingIcon.setVisibility(View.GONE);
        bakongIcon.setVisibility(View.VISIBLE);
        // lockAccountFields runs after the flags are set, so its radio clicks see Bakong as the
        // active channel.
        lockAccountFields();
        amountInput.setEnabled(true);
        usdButton.setEnabled(true);
        thbButton.setEnabled(false);
        khrButton.setEnabled(true);
        // When called from updateTransferOptions with a preset channel, the other channel buttons
        // are disabled so the favourite's channel cannot change.
        if(fromSpinner){
            fastButton.setEnabled(false);
            firstOptionButton.setEnabled(false);
        }
        // Account validation runs only for a beneficiary not preset by favourite or history.
        if (!feesLoaded && !confirmed)
            validateAccount();
    }

    private void selectFastOption(boolean fromSpinner) {
        // Selects FAST, which is account-only and KHR-only: the currency row and mobile rows are
        // hidden and KHR is selected in code, which reloads limits.
        rftEnabled = false;
        fastEnabled = true;
        bakongEnabled = false;
        firstOptionButton.setBackground(getDrawable(R.drawable.background_selected));
        firstOptionButton.setTextColor(getResources().getColor(R.color.dark_grey));
        fastButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
        fastButton.setTextColor(getResources().getColor(R.color.white));
        bakongButton.setBackground(getDrawable(R.drawable.background_selected));
        bakongButton.setTextColor(getResources().getColor(R.color.dark_grey));
        pendingIcon.setVisibility(View.GONE);
        checkIcon.setVisibility(View.VISIBLE);
        bakongIcon.setVisibility(View.GONE);
        lockAccountFields();
        currencyLayout.setVisibility(View.GONE);
        amountInput.setEnabled(true);
        setCurrencyButtonsEnabled(false);
        selectCurrency("KHR");
        mobileNoLayout.setVisibility(View.GONE);
        benefAcNoLayout.setVisibility(View.VISIBLE);
        payerMobileLayout.setVisibility(View.GONE);
        if(fromSpinner){
            firstOptionButton.setEnabled(false);
            bakongButton.setEnabled(false);
        }
    }


    private void showPaymentStep(boolean modified) {
        // Selects RFT: currency row shown with USD and KHR allowed, RFT button and icon
        // highlighted.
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
        thbButton.setEnabled(false);
        khrButton.setEnabled(true);

        // A preset channel keeps FAST and Bakong disabled.
        if (modified) {
            fastButton.setEnabled(false);
            bakongButton.setEnabled(false);
        }
        // Unlike selectBakongOption, this checks only feesLoaded, so a history (confirmed)
        // beneficiary is still validated.
        if (!feesLoaded) {
            validateAccount();

        }
    }

    private void setCurrencyButtonsEnabled(boolean isEnabled) {
        // Enables or disables all three currency buttons together; it does not change their
        // visibility or selection.
        usdButton.setEnabled(isEnabled);
        thbButton.setEnabled(isEnabled);
        khrButton.setEnabled(isEnabled);
    }

    private void initCurrencyButtons() {

        // Shows only the currencies in the "currencies" extra, written as codes joined by "|".
        // Without the extra the buttons are left as they are.
        String currency = getStringExtraSafe(getIntent(), "currencies");

        if (currency != null ) {
            setCurrencyButtonsEnabled(false);
            khrButton.setVisibility(View.GONE);
            thbButton.setVisibility(View.GONE);
            usdButton.setVisibility(View.GONE);
            String[] c;
            // "USD|KHR" gives two codes; "KHR" alone becomes a one-element array.
            if (getIntent().getStringExtra("currencies").contains("|")) {
                c = getIntent().getStringExtra("currencies").split("\\|");
            } else {

                c = new String[]{getIntent().getStringExtra("currencies")};
            }
            for (String currency1 : c) {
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
            // With one currency, or several under Bill24 or solid waste, the first listed currency
            // is clicked. "USD|KHR" with feeEnabled selects USD; with neither flag the user must
            // choose.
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
        // Matches the code ignoring case and clicks the matching button through clickCurrencyType;
        // an unknown code is ignored.
        Button currencyButton;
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


    private void validateAccount(String json) {
        // Applies an account-validation response to the beneficiary form. Status "A" fills and
        // locks the name and enables submit; "I" and "EXPIRED" clear the name and disable submit;
        // any other status leaves the name editable and submit enabled.
        JsonMapper mapper = new JsonMapper();
        IpayResponseObject response = mapper.fromJson(json, IpayResponseObject.class);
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
                // && binds tighter than ||, so this reads (RFT and accountNumber null) or (Bakong
                // and accountNumberAlt null): field errors appear only in account mode for the
                // active channel.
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
                // Any other status shows the failure icon but still lets the user type a name and
                // submit.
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
            // A non-success code is read as an IpayError: "504" shows the connection dialog, a
            // message goes on the account field as above, and anything else shows the server
            // error.
            IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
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

        // Looks up the fee for the encrypted request. A zero fee posts at once, Bill24 and
        // solid-waste payments show the summary with the fee, and others get the fee confirmation
        // dialog.
        showProgress(true);


        // The fee URL depends on the payment type. If paymentType is null or matches no case,
        // feeUrl is sent as initialised.
        String feeUrl = "";
        if (paymentType != null) {
            switch (paymentType) {
                case Normal_merchant:
                case Customer_payment:
                case Bill_Split:
                    feeUrl = app.getAccountConfig().getMerchantFeeUrl();
                    break;
                case Utility_merchant:
                    feeUrl = app.getAccountConfig().getUtilityFeeUrl();
                    break;
                case Fund_transfer:
                    // Outside fundTransferMode the fund-transfer fee URL is used. Inside it,
                    // accountSettings must be set, and its isIpayCustomer flag picks the
                    // merchant fee URL or the secondary one.
                    if (!fundTransferMode) {
                        feeUrl = app.getAccountConfig().getFundTransferFeeUrl();
                    } else {
                        if (accountSettings.isIpayCustomer) {
                            feeUrl = app.getAccountConfig().getMerchantFeeUrl();
                        } else
                            feeUrl = app.getAccountConfig().getSecondaryFeeUrl();
                    }
                    break;
                case Web_merchant:
                case Instrument_merchant:
                    feeUrl = app.getAccountConfig().getWebFeeUrl();
                    break;
                case Gift:
                    if (giftHelper.isIpayCustomer) {
                        feeUrl = app.getAccountConfig().getMerchantFeeUrl();
                    } else
                        feeUrl = app.getAccountConfig().getSecondaryFeeUrl();
                    break;

            }
        }

        String accessToken = DeviceInfo.getDeviceId(this);

        // Bill24 and solid-waste lookups go through the token call with paymentToken under the
        // header name "paymentToken"; the other types use the plain call below.
        if (feeEnabled || customerRequired) {
            app.getApiClient(this).getPaymentFeesWithToken(parameters, feeUrl, accessToken, new ResponseListener() {
                @Override
                public void onRequestComplete(String json, int statusCode) {
                    showProgress(false);
                    // Statuses 200, 201 and 202 count as delivered; the response code inside the
                    // body still decides success.
                    if (statusCode == 200 || statusCode == 201 || statusCode == 202) {
                        JsonMapper mapper = new JsonMapper();
                        IpayResponseObject response = mapper.fromJson(json, IpayResponseObject.class);

                        try {
                            if (ResponseCode.success.matches(response.getResponseCode())) {
                                FeesResponse fees = mapper.fromJson(response.getResponseObject().toString(), FeesResponse.class);

                                // The fee text is parsed as a double, so "0.00" counts as zero and
                                // skips any confirmation.
                                if (Double.parseDouble(fees.getTransactionFee()) == 0.0)
                                    submitSecurePayment(parameters);
                                else if (feeEnabled || customerRequired) {
                                    feeAmount = fees.getTransactionFee();
                                    showPaymentSummary(ActPaymentCommon.this, 0);
                                } else
                                    showServiceFeeDialog(fees.getTransactionFee(), parameters);

                            } else {
                                IpayError error = mapper.fromJson(response.getResponseObject().toString(), IpayError.class);
                                // Error code "148" clears the session, registers the device again
                                // and then calls submitPayment, which rebuilds and re-encrypts the
                                // request from the current form.
                                if (error.getErrorCode().equalsIgnoreCase("148")) {
                                    app.getSession().clear();
                                    registerDevice(new ActionCallback() {
                                        @Override
                                        public void onComplete() {

                                            submitPayment();

                                        }
                                    });

                                } else {

                                    // Other errors re-enable submit so the user can retry.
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
                        // Status 0 is shown as a timeout, any other status as a server error; both
                        // re-enable submit.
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
            // Same handling as the branch above, without the payment token.
            app.getApiClient(this).getPaymentFees(parameters, feeUrl, accessToken, new ResponseListener() {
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
                                        public void onComplete() {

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


    private void checkTransactionFee(final PaymentSecureRequest request) {
        // Fee check used when confirmed is set, with the URL from the user session. It mirrors
        // checkTransactionFees, except that code "148" clears the device store and retries through
        // submitRePayment.
        showProgress(true);
        String transactionFeeUrl = app.getUserSession().getTransactionFeeUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        // The token variant is again chosen by feeEnabled or customerRequired.
        if (feeEnabled || customerRequired) {
            app.getApiService(this).getSecureTransactionFee(request, transactionFeeUrl, deviceId, new ResponseListener() {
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
                                // Zero fee posts at once; otherwise Bill24 and solid waste store
                                // the fee and open the summary, and other types get the fee
                                // dialog.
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
                        // Reached only from the catch when the error has neither code "504" nor a
                        // message.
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
            app.getApiService(this).getTransactionFee(request, transactionFeeUrl, deviceId, new ResponseListener() {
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


    private void showConfirmation(String label) {
        // Shows the saved favourite label and locks the fields that identify the payee. For
        // utility payments the account stays editable when the outstanding lookup is on.
        layoutFavorite.setVisibility(View.VISIBLE);
        favLabelLayout.setVisibility(View.GONE);
        nicknameView.setText(label);
        editButton.setText(getString(R.string.edit));
        // errorCode 2 stops clickFavLable from hiding or showing the nickname panel after this.
        errorCode = 2;
        if (paymentType == MerchantType.Utility_merchant && !additionalApiFlag) {
            accountInput.setEnabled(false);
        } else if (paymentType == MerchantType.Fund_transfer) {
            accountInput2.setEnabled(false);
            accountNumberField.setEnabled(false);
            bankSpinner.setEnabled(false);
        }
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }


    private void openSuccessPopup(String amount, String label, String currencyType, PaymentResponse paymentResponse) {
        // Parameters are positional. Callers pass the favourite flag as amount, the bill flag as
        // label and the stripped amount text as currencyType, so the "amount" extra carries that
        // amount text, while "currency" comes from the currencyType field.
        Intent intent = new Intent(this, ActPaymentSuccessPopUp.class);
        intent.putExtra("currency", this.currencyType.name());
        intent.putExtra("amount", currencyType);

        if (paymentType == MerchantType.Normal_merchant) {
            intent.putExtra("isMerchant", true);
            if (confirmed) {
                // For a confirmed normal-merchant payment the merchant id comes from the "refeId"
                // extra.
                merchantId = getIntent().getIntExtra("refeId", 0);
            }
            intent.putExtra("merId", merchantId);
            intent.putExtra("txnId", paymentResponse.getTransactionId());

        } else {
            intent.putExtra("isMerchant", false);
        }
        // isBill and isFav are set to "Y" whenever the matching argument is non-null;
        // checkFavouriteAndBill passes null when it should be left out.
        if (label != null) {
            intent.putExtra("isBill", "Y");
        }
        if (amount != null) {
            intent.putExtra("isFav", "Y");

        }

        // A blank transaction id is not written; for normal merchants an id was already set above.
        if (paymentResponse.getTransactionId() != null && !paymentResponse.getTransactionId().trim().isEmpty()) {
            intent.putExtra("txnId", paymentResponse.getTransactionId());
        }
        // The popup's results come back as 1029 (home or pending) or 1033 (open the favourite
        // screen) in onActivityResult.
        startActivityForResult(intent, 1028);
    }

    private boolean validateAmountRange(CurrencyTypes currency, double amount) {
        // Returns true when the amount fails. Bounds apply to every type except loan repayment,
        // and to utility payments only when hasRefeId is set. Missing bounds show a server error,
        // because loadTransactionLimits never stored both.
        if (((paymentType == MerchantType.Utility_merchant && hasRefeId)
                || (paymentType != MerchantType.Utility_merchant && paymentType != MerchantType.Loan_against_FD_repayment))
                && (minAmount == null || maxAmount == null)) {
            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            return true;
        }
        // Both bounds are inclusive. With minAmount 1 and maxAmount 500, an amount of 750 fails
        // and the message lists both bounds with the currency code, while 500 passes.
        if (((paymentType == MerchantType.Utility_merchant && hasRefeId)
                || (paymentType != MerchantType.Utility_merchant && paymentType != MerchantType.Loan_against_FD_repayment))
                && (amount < minAmount || amount > maxAmount)) {
            String error = getString(R.string.min_amount) + " " + currency.name()+" "+AmountFormatter.format(String.valueOf(minAmount)) + "- " + currency.name() + " " + AmountFormatter.format(String.valueOf(maxAmount));
            // An enabled field shows the error inline; a locked field, as with Bill24 or gift
            // amounts, shows it in a dialog.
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



    private void populateInvoiceDetails() {
        // Fills the outstanding panel from the selected Bill24 entry; nothing changes while no
        // entry has been selected.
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
            // The invoice amount is read as "<currency> <number>"; "USD 1,250.00" gives "1250.00"
            // before formatting, so the text must contain a space.
            tvBanhjiAmount.setText(MessageFormat.format("{0} {1}", bill24OutstandingResponse.getCurrency(), AmountFormatter.format(bill24OutstandingResponse.getInvoiceAmount().split(" ")[1].replaceAll(",", ""))));
            lytFeeAmount.setVisibility(View.VISIBLE);
            tvFeeAmount.setText(MessageFormat.format("{0} {1}", currency, AmountFormatter.format(feeAmount)));
            lytTotalOutstanding.setVisibility(View.VISIBLE);
            tvTotalOutstanding.setText(MessageFormat.format("{0} {1}", currency, AmountFormatter.format(totalOutstanding)));
            tvDueDate.setText(bill24OutstandingResponse.getDueDate());
        }
    }


    private void checkFundTransferEligibility(final FundTransferPaymentRequest request) {
        // Asks the server whether an external FAST transfer can run now. If yes the request is
        // encrypted and submitted; if not, the allowed hours are shown and the user may go on
        // anyway.
        String transactionTimeCheckUrl = app.getUserSession().getTransactionTimeCheckUrl();
        String accessToken = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApiService(app.getBaseContext()).checkFundTransferTime(null, transactionTimeCheckUrl, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                if (responseCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                    if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                        FtExternalTImeChek ftExternalTImeChek = mapper.fromJson(responseObject.getResponseObject().toString(), FtExternalTImeChek.class);
                        // Any value other than "Y", ignoring case, opens the popup instead of
                        // submitting.
                        if (ftExternalTImeChek.getIsTxnPossible().equalsIgnoreCase("Y")) {
                            submitSecureRequest(request);
                        } else {
                            showFtTimePopup(ftExternalTImeChek,request);
                        }
                    } else {
                        IpayError error1 = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error1.getErrorCode().equalsIgnoreCase("504")) {
                            // Here the connection dialog is shown with request code 0 instead of
                            // 504.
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
                showProgress(false);
            }
        });
    }

    private void requestPayment(final RePaymentRequest request) {

        String url = app.getSession().getTransactionTimeCheckUrl();
        String deviceId = DeviceInfo.getDeviceId(this);


        showProgress(true);
        app.getApiClient(app.getBaseContext()).send(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpCode) {
                if (httpCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject rawResponse = jsonMapper.fromJson(response, IpayResponseObject.class);

                    String responseCode = rawResponse.getResponseCode();
                    boolean success = ResponseCode.success.isSuccess(responseCode);
                    String strData = rawResponse.getResponseObject().toString();
                    if (success) {
                        FtExternalTImeChek ipayRespToCheck = jsonMapper.fromJson(strData, FtExternalTImeChek.class);
                        if (ipayRespToCheck.getIsTxnPossible().equalsIgnoreCase("Y")) {
                            submitSecureRequest(request);
                        } else {
                            showRepaymentTimePopup(ipayRespToCheck,request);
                        }
                    } else {
                        IpayError ipayError = jsonMapper.fromJson(strData, IpayError.class);
                        if(ipayError.getErrorCode().equalsIgnoreCase("504")){
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,0, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.transaction_failed), DialogType.ERROR, getString(R.string.close));
                        }
                    }

                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
                showProgress(false);
            }
        });

    }

    private void submitSecureRequest(Object request) {

        JsonMapper mapper = new JsonMapper();
        String requestJson = mapper.toJson(request);
        //encrypt the request
        String encrypted = app.getSecurity().encrypt(requestJson);

        secureRequest = new PaymentSecureRequest();
        secureRequest.setContent(encrypted);

        // confirmed goes to checkTransactionFee, loan repayment is posted with no fee check, and
        // every other type goes to checkTransactionFees.
        if (confirmed) {
            checkTransactionFee(secureRequest);
        } else if (paymentType == MerchantType.Loan_against_FD_repayment) {
            submitSecurePayment(secureRequest);
        } else {
            checkTransactionFees(secureRequest);
        }
    }

    private void validateAccount() {

        try {
            // The bank is looked up in the banks field by spinner position. If that field has no
            // entry there, get throws and the catch only prints the trace, leaving the form as it
            // was.
            Bank bank = banks.get(bankSpinner.getSelectedItemPosition());
            // A number matching the bank's regex is checked remotely when the bank needs
            // validation. Otherwise RFT and Bakong banks use network validation for the active
            // channel, and any other bank is marked valid without a call.
            if (accountNumberField.getText().toString().matches(bank.getAccountRegexPattern())) {
                if ("Y".equalsIgnoreCase(bank.getAccValidationRequired())) {
                    verifyAccount(accountNumberField.getText().toString(), bank.getId(), accountInput2);
                } else if ("Y".equalsIgnoreCase(bank.getIsRftEnabled()) || "Y".equalsIgnoreCase(bank.getIsBakongEnabled())) {
                    if (rftEnabled) {
                        verifyAccountWithNetwork(accountNumberField.getText().toString(), "RFT", bank.getCode(), accountInput2, bank.getId());
                    } else if (bakongEnabled) {
                        verifyAccountWithNetwork(accountNumberField.getText().toString(), "BAKONG", bank.getCode(), accountInput2, bank.getId());
                    } else {
                        //bakong or rft is not enable so ignore
                    }
                } else {
                    accountInput2.setEnabled(true);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageDrawable(getDrawable(R.drawable.ico_success));
                    submitButton.setEnabled(true);
                    submitButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
                }
            } else {
                // A number that fails the regex is not flagged here: the name becomes editable and
                // submit stays on, and validateInputs later rejects it with invalid_benef_acno.
                accountInput2.setEnabled(true);
                accountNumberField.setError(null);
                statusIcon.setVisibility(View.INVISIBLE);
                submitButton.setEnabled(true);
                submitButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void validateBakongAccount(final String accountNo, final String amount, final String currency) {
        // Validates the account entered in accountInput together with amount and currency, and on
        // success opens the summary screen with request code 1032. showPaymentSummary calls it for
        // request code 345.
        String url = app.getSession().getBakongValidationUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        BakongAccountValidation bakongAccountValidation = new BakongAccountValidation();
        bakongAccountValidation.setAccountWelletId(accountNo);
        bakongAccountValidation.setTransactionAmount(amount);
        bakongAccountValidation.setTransactionCurrency(currency);

        showProgress(true);
        app.getApiClient(this).sendValidation(bakongAccountValidation, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpCode) {
                showProgress(false);
                JsonMapper jsonMapper = new JsonMapper();
                try {
                    if (httpCode == 200) {

                        IpayResponseObject rawResponse = jsonMapper.fromJson(response, IpayResponseObject.class);

                        String responseCode = rawResponse.getResponseCode();
                        boolean success = ResponseCode.success.isSuccess(responseCode);

                        if (success) {

                            BakongAccountValidationResponse validationResponse = jsonMapper.convertValue(rawResponse.getResponseObject(), BakongAccountValidationResponse.class);
                            kycStatus = validationResponse.getKycStatus();
                            kycMessage = validationResponse.getKycMessage();
                            PaymentSummary data = new PaymentSummary();
                            //set paymentSummary data
                            data.setLogo(logoUrl);
                            data.setPaymentTitle(paymentTitle);

                            // With several payer accounts the payer is matched by the spinner's
                            // nickname; with exactly one, that account is used.
                            if (associatedAccounts.size() != 1) {
                                String temNickName = accountSpinner.getSelectedItem().toString();
                                for (int i = 0; i < associatedAccounts.size(); i++) {
                                    if (temNickName.equals(associatedAccounts.get(i).getNickname())) {
                                        data.setPayerBank(associatedAccounts.get(i).getBank());
                                        data.setPayerBankAcc(associatedAccounts.get(i).getAccountNo());
                                        data.setPayerBankAccName(associatedAccounts.get(i).getNickname());
                                        break;
                                    }
                                }
                            } else {
                                data.setPayerBank(associatedAccounts.get(0).getBank());
                                data.setPayerBankAcc(associatedAccounts.get(0).getAccountNo());
                                data.setPayerBankAccName(associatedAccounts.get(0).getNickname());
                            }
                            data.setPaymentType(paymentType.name());

                            if (paymentType == MerchantType.Fund_transfer) {
                                data.setPayeeName(bankSpinner.getSelectedItem().toString());
                                if ((rftEnabled || bakongEnabled) && bakongRadio.isChecked()) {
                                    data.setPayeeAccNo(altAccountInput.getText().toString());
                                } else {
                                    data.setPayeeAccNo(accountNumberField.getText().toString());
                                }
                            } else if (paymentType == MerchantType.Utility_merchant) {
                                data.setPayeeName(payeeNameView.getText().toString());
                                data.setPayeeAccNo(accountInput.getText().toString());
                            } else if (paymentType == MerchantType.Loan_against_FD_repayment) {
                                data.setPayeeName(payeeNameView.getText().toString());
                                data.setPayeeAccNo(accountInput.getText().toString());
                            } else {
                                data.setPayeeName(payeeNameView.getText().toString());
                                data.setPayeeAccNo("");
                            }
                            data.setCurrencyType(currencyType.name());
                            // Commas are removed before AmountTextWatcher.stripCommas, so "1,250.00"
                            // reaches it as "1250.00".
                            data.setAmount(AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")));

                            if (feeEnabled || customerRequired) {
                                data.setShouldShowFee(true);
                                data.setFeeAmount(AmountTextWatcher.stripCommas(feeAmount.replace(",", "")));
                            }
                            //add kyc status code in the summary data
                            if (kycStatus != null) {
                                data.setKycStatus(kycStatus);
                                data.setKycMessage(kycMessage);
                            }
                            //start intent
                            Intent paymentIntent = new Intent(ActPaymentCommon.this, ActPaymentSummary.class);
                            paymentIntent.putExtra("summary", data);
                            //start activity for result
                            startActivityForResult(paymentIntent, 1032);

                        } else {
                            // Failures re-enable submit; "504" shows the connection dialog,
                            // otherwise the server message or a generic error.
                            submitButton.setEnabled(true);
                            IpayResponseObject ipayResponseObject = jsonMapper.fromJson(response, IpayResponseObject.class);
                            IpayError e = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                            if (e.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,504, getString(R.string.close));
                            } else if (e.getErrorMessage() != null) {
                                showError(getString(R.string.error), e.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    } else {
                        submitButton.setEnabled(true);
                        IpayResponseObject ipayResponseObject = jsonMapper.fromJson(response, IpayResponseObject.class);
                        IpayError e = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if(e.getErrorCode().equalsIgnoreCase("504")){
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,504, getString(R.string.close));
                        } else if(e.getErrorMessage() != null) {
                            showError(getString(R.string.error), e.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        }else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }

                } catch (Exception e) {
                    submitButton.setEnabled(true);
                    e.printStackTrace();
                    IpayResponseObject ipayResponseObject = jsonMapper.fromJson(response, IpayResponseObject.class);
                    IpayError ipayError = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                    if(ipayError.getErrorMessage() != null){
                        showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                    } else {
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                }


            }
        }, RequestPriority.NORMAL);

    }


    /**
     * Fetches the whole bank list from the bank-list URL but keeps only the bank whose id equals
     * bankId. The spinner then holds just that bank and is made non-clickable. If no id matches,
     * nothing is populated and no error is shown.
     */
    public void loadBank(final int bankId) {
        // The list is fetched with a plain send and no body. Only the bank whose id matches is
        // kept.
        String url = app.getSession().getBankListUrl();
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);
        app.getApiClient(this).send(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int code) {
                if (code == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        IpayResponseArray respArray = mapper.fromJson(response, IpayResponseArray.class);
                        ArrayList<Bank> tempBanks = new ArrayList<>();
                        JSONArray array = new JSONArray(respArray.getResponseObject().toString());
                        for (int i = 0; i < array.length(); i++) {
                            Bank bank = mapper.fromJson(array.get(i).toString(), Bank.class);
                            if (bank.getId() == bankId) {
                                selectedBank = bank;
                                // The bank's three flags are copied as they are, so several
                                // channels can be true at once before updateTransferOptions
                                // applies the preset transferType.
                                fastEnabled = bank.getIsFastEnabled().equals("Y");
                                rftEnabled = bank.getIsRftEnabled().equals("Y");
                                bakongEnabled = bank.getIsBakongEnabled().equals("Y");
                                // updateTransferOptions runs before setupBankSpinner here, so
                                // bankSpinner and the channel buttons must already be bound by
                                // onCreate.
                                updateTransferOptions();
                                tempBanks.add(selectedBank);
                                bankSpinner.setClickable(false);
                                setupBankSpinner(tempBanks);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        IpayResponseObject ipayResponseObject = mapper.fromJson(response, IpayResponseObject.class);
                        IpayError ipayError = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        if(ipayError.getErrorCode().equalsIgnoreCase("504")){
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION,504, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        }else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }

                showProgress(false);
            }
        });
    }

    public void loadBanks() {
        // Loads every bank into the banks field and bankCodeMap, then builds the spinner from that
        // list. Its index order is what validateAccount and showPaymentSummary rely on when they
        // read by spinner position.
        String baseUrl = app.getEndpoints().getBanksUrl();
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                if (statusCode != 200) {
                    showError(
                            getString(R.string.error),
                            getString(R.string.error_server),
                            DialogType.ERROR,
                            getString(R.string.close));
                } else {
                    JsonMapper entityMapper = new JsonMapper();
                    try {
                        JSONArray jsonArray;
                        IpayResponseArray responseArray = entityMapper.fromJson(response, IpayResponseArray.class);
                        jsonArray = new JSONArray(responseArray.getResponseObject().toString());
                        for (int index = 0; index < jsonArray.length(); index++) {
                            Bank bank = entityMapper.fromJson(jsonArray.get(index).toString(), Bank.class);
                            banks.add(bank);
                            // The map is keyed by display name because validateInputs looks it up
                            // by the spinner's selected item.
                            bankCodeMap.put(bank.getName(),bank.getAccountRegexPattern());
                            System.out.println(bank.getName() + " : " + bank.getAccountRegexPattern());
                        }
                        setupBankSpinner(banks);
                    } catch (Exception e) {
                        IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                        IpayError error = entityMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));

                        } else {
                            if (error.getErrorMessage() != null) {
                                showError(
                                        getString(R.string.error),
                                        error.getErrorMessage(),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                showError(
                                        getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            }
                        }
                    }
                }
                showProgress(false);
            }
        };
        showProgress(true);
        app.getNetworkClient(ActPaymentCommon.this).request(
                null,
                baseUrl,
                header,
                responseListener
        );

    }

    public void fetchCustomerPhone(String customerId) {
        // Fetches the customer record and puts its phone into the payer-mobile field. The mobile
        // radio calls it with the logged-in user value from the session.
        showProgress(true);
        Log.e("SP", "527T");
        String baseUrl = app.getEndpoints().getCustomerUrl() + customerId;
        String header = DeviceInfo.getHeader(getApplicationContext());
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                Log.e("SP", "527F");
                if (statusCode == 200) {
                    JsonMapper entityMapper = new JsonMapper();
                    IpayResponseObject responseObject =
                            entityMapper.fromJson(response, IpayResponseObject.class);
                    boolean isSuccess = ResponseCode.success.matches(responseObject.getResponseCode());
                    String responseEntity = responseObject.getResponseObject().toString();
                    if (isSuccess) {
                        Customer customer = entityMapper.fromJson(responseEntity, Customer.class);
                        // Only the phone is taken from the customer record; a non-success code
                        // shows the error dialogs below.
                        editPayerMobile.setText(customer.getPhone());
                    } else {
                        IpayError error = entityMapper.fromJson(responseEntity, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                showError(
                                        getString(R.string.error),
                                        error.getErrorMessage(),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                showError(
                                        getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            }
                        }
                    }
                } else {
                    showError(
                            getString(R.string.error),
                            getString(R.string.error_server),
                            DialogType.ERROR,
                            getString(R.string.close));
                }

            }
        };
        app.getNetworkClient(ActPaymentCommon.this).request(
                null,
                baseUrl,
                header,
                responseListener);
    }


    public void loadBranchBankAcc(int branchId) {
        // Builds the URL from merchantId and branchId, for example merchants path/42 + branches
        // path/7 + bank-account path. The reply's upid becomes the payee for merchant payments and
        // limit requests.
        String baseUrl = app.getEndpoints().getMerchantsUrl() + "/" + merchantId + app.getEndpoints().getBranchesPath() + "/" + branchId + app.getEndpoints().getBranchBankAccountPath();
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {

                if (statusCode == 200) {

                    JsonMapper entityMapper = new JsonMapper();
                    IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                    boolean isSuccess = ResponseCode.success.matches(responseObject.getResponseCode());
                    String responseEntity = responseObject.getResponseObject().toString();

                    if (isSuccess) {
                        MerchantBranchBankAcc merchantBranchBankAcc = entityMapper.fromJson(responseEntity, MerchantBranchBankAcc.class);
                        upid = merchantBranchBankAcc.getUpid();
                        isBankAccLoaded = true;
                        // After upid changes, limits reload unless all three counters are still 1,
                        // in which case the first build has already gone out.
                        if(accountsLoaded && isBankAccLoaded)
                            if (!(accStatus == 1 && bankIndex == 1 && bankStatus == 1))
                                        buildTransactionLimit();
                    } else {
                        IpayError error = entityMapper.fromJson(responseEntity, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive( getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null)
                                showError( getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            else
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error),
                            getString(R.string.error_server), DialogType.ERROR,
                            getString(R.string.close));
                }
                showProgress(false);
            }
        };
        showProgress(true);
        app.getNetworkClient(ActPaymentCommon.this).request(
                null,
                baseUrl,
                header,
                responseListener);

    }

    public void loadBranches() {
        // Lists the merchant's branches and passes them to setupBranchSpinner; parse failures fall
        // back to reading an IpayError from the same body.
        String baseUrl = app.getEndpoints().getMerchantsUrl() + "/" + merchantId + app.getEndpoints().getBranchesPath();
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                if (statusCode == 200) {
                    JsonMapper entityMapper = new JsonMapper();
                    try {
                        JSONArray jsonArray;
                        MerchantBranch merchantBranch;
                        IpayResponseArray responseArray = entityMapper.fromJson(response, IpayResponseArray.class);
                        ArrayList<MerchantBranch> merchantBranchList = new ArrayList<>();
                        jsonArray = new JSONArray(responseArray.getResponseObject().toString());
                        for (int index = 0; index < jsonArray.length(); index++) {
                            merchantBranch = entityMapper.fromJson(jsonArray.get(index).toString(), MerchantBranch.class);
                            merchantBranchList.add(merchantBranch);
                        }
                        setupBranchSpinner(merchantBranchList);
                    }catch (Exception e){
                        IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                        IpayError error = entityMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                showError(
                                        getString(R.string.error),
                                        error.getErrorMessage(),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                showError(
                                        getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            }
                        }
                    }
                } else {
                    showError(
                            getString(R.string.error),
                            getString(R.string.error_server),
                            DialogType.ERROR,
                            getString(R.string.close));
                }
                showProgress(false);
            }
        };
        showProgress(true);
        app.getNetworkClient(ActPaymentCommon.this).request(
                null,
                baseUrl,
                header,
                responseListener);
    }

    public void loadTransactionLimits(Object entity) {
        // Posts the limit request and updates the balance text, the per-transaction maximum, the
        // amount hint and the bounds that validateAmountRange uses.
        String baseUrl = app.getEndpoints().getTransactionLimitsUrl();
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                if (statusCode == 200){
                    JsonMapper entityMapper = new JsonMapper();
                    IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                    boolean isSuccess = ResponseCode.success.matches(responseObject.getResponseCode());
                    String responseEntity = responseObject.getResponseObject().toString();
                    if (isSuccess) {
                        TransactionLimits transactionLimits = entityMapper.fromJson(responseEntity, TransactionLimits.class);
                        // Both totals must be present to set bounds; otherwise the balance shows
                        // "--.--" and minAmount and maxAmount keep whatever an earlier response
                        // set.
                        if (transactionLimits.getTotal_available_amount() != null && transactionLimits.getMax_per_transaction_amount() != null ) {
                            // "%(,.2f" with Locale.US groups thousands and uses two decimals,
                            // putting negatives in parentheses: 1234.5 becomes "1,234.50" and -20
                            // becomes "(20.00)".
                            String total_avl_amount = String.valueOf(new Formatter(new StringBuilder(), Locale.US)
                                    .format("%(,.2f", Double.parseDouble(transactionLimits.getTotal_available_amount())));
                            avblBalanceView.setText(MessageFormat.format(
                                    "{0} {1}",
                                    currencyType.name(),
                                    total_avl_amount));
                            minAmount = Double.valueOf(transactionLimits.getMin_per_transaction_amount());
                            // The upper bound is the smaller of available total and
                            // per-transaction maximum. With 300 available and a 1000 maximum,
                            // maxAmount is 300 and the label shows 300.00.
                            if (Double.parseDouble(transactionLimits.getTotal_available_amount()) < Double.parseDouble(transactionLimits.getMax_per_transaction_amount())) {
                                maxAmount = Double.valueOf(transactionLimits.getTotal_available_amount());
                                String max_amount = String.valueOf(new Formatter(new StringBuilder(), Locale.US)
                                        .format("%(,.2f", Double.parseDouble(transactionLimits.getTotal_available_amount())));
                                maxPerTransactionText.setText(String.format("%s %s",currencyType.name(),max_amount));
                            } else {
                                maxAmount = Double.valueOf(transactionLimits.getMax_per_transaction_amount());
                                String max_amount = String.valueOf(new Formatter(new StringBuilder(), Locale.US)
                                        .format("%(,.2f", Double.parseDouble(transactionLimits.getMax_per_transaction_amount())));
                                maxPerTransactionText.setText(String.format("%s %s",currencyType.name(),max_amount));
                            }
                            // The range hint shows only while the field has focus or holds text;
                            // otherwise the hint is cleared.
                            if (amountInput.hasFocus()||!isEmptyEditText(amountInput))
                            {
                                amountInput.setHint("(" + currencyType.name() + " "+ AmountFormatter.formatAmount(minAmount.toString()) + " - " + AmountFormatter.formatAmount(maxAmount.toString()) + ")");
                                amountInput.setHintTextColor(ContextCompat.getColor(ActPaymentCommon.this, R.color.hint_color));
                            }
                            else {
                                amountInput.setHint("");
                            }
                            // The focus listener is added only once, but it reads minAmount,
                            // maxAmount and currencyType when it fires, so later responses are
                            // reflected.
                            if(amountInput.getOnFocusChangeListener() == null){
                                amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus || !isEmptyEditText(amountInput)) {
                                            amountInput.setHint("(" + currencyType.name() + " "+ AmountFormatter.formatAmount(minAmount.toString()) + " - " + AmountFormatter.formatAmount(maxAmount.toString()) + ")");
                                            amountInput.setHintTextColor(ContextCompat.getColor(ActPaymentCommon.this, R.color.hint_color));
                                        }
                                        else {
                                            amountInput.setHint("");
                                        }
                                    }
                                });
                            }
                            // The early return keeps the maximum text just set; the lines after it
                            // run only when the bounds were missing or the call failed.
                            return;
                        }else {
                            avblBalanceView.setText("--.--");
                        }

                    }else {
                        IpayError error = entityMapper.fromJson(responseEntity, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));
                        }
                        avblBalanceView.setText(" --.--");
                    }
                    maxPerTransactionText.setText(" --.--");

                }
            }
        };

        showProgress(true);
        app.getNetworkClient(ActPaymentCommon.this).requestWithPriority(
                entity,
                baseUrl,
                header,
                responseListener, RequestPriority.NORMAL);
        // The indicator is hidden right after the request is queued, and the listener does not
        // change it.
        showProgress(false);
    }

    public void loadUtilityProviderLogo() {
        // Fetches the utility provider record named by the "utilityProviderId" extra and shows its
        // logo when the record has one.
        String baseUrl = app.getEndpoints().getUtilityProviderUrl(app.getEndpoints().getUtilityProvidersUrl(), getIntent().getStringExtra("utilityProviderId"));
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                if (statusCode != 200) {
                    showError(
                            getString(R.string.error),
                            getString(R.string.error_server),
                            DialogType.ERROR,
                            getString(R.string.close));
                } else {
                    JsonMapper entityMapper = new JsonMapper();
                    IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                    try {
                        JSONObject jsonResponse = new JSONObject(responseObject.getResponseObject().toString());
                        UtilityProviderResponse utilityProviderResponse = entityMapper.fromJson(jsonResponse.toString(), UtilityProviderResponse.class);
                        if (utilityProviderResponse.getLogo() != null){
                            // A null logo leaves logoImage as it was; it becomes visible only when
                            // a logo is loaded.
                            ImageLoader.getInstance(ActPaymentCommon.this).load(utilityProviderResponse.getLogo()).into(logoImage);
                            logoImage.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        IpayError error = entityMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));

                        } else {
                            if (error.getErrorMessage() != null) {
                                showError(
                                        getString(R.string.error),
                                        error.getErrorMessage(),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                showError(
                                        getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            }
                        }
                    }
                }
                showProgress(false);
            }
        };

        showProgress(true);
        IPayApplication application = app;
        application.getNetworkClient(application.getBaseContext()).request(
                null,
                baseUrl,
                header,
                responseListener);
    }

    public void openFavourite() {
        // Opens ActNewFavourite with the payee logo when known; the nickname comes back under
        // REQ_NEW_FAVOURITE.
        Intent intent = new Intent(ActPaymentCommon.this, ActNewFavourite.class);
        if (logoUrl != null)
            intent.putExtra("logo", logoUrl);
        startActivityForResult(
                intent,
                REQ_NEW_FAVOURITE
        );
    }

    public void submitPayment() {
        // build the base payment request using PaymentCommonRequest
        PaymentCommonRequest baseReq = new PaymentCommonRequest();
        baseReq.setPlatform("Android");
        // The payer is the upid of the selected payer account in the field named amount, or the
        // session user's upid when no account was selected.
        baseReq.setPayer(amount != null ? amount : ApiClient.getSession().getUserUpid());
        baseReq.setTxnCurrencyType(currencyType.name());
        baseReq.setRemark(remarkInput.getText().toString());
        // The amount is sent with two decimals in English format: "1,250.5" becomes "1250.50".
        // Text that is not a number throws here.
        double amountValue = Double.parseDouble(amountInput.getText().toString().replace(",", ""));
        baseReq.setAmount(String.format(Locale.ENGLISH, "%.2f", amountValue));

        Object obj = null;
        // True only when send_anyone mode found an iPay customer; the transfer is then paid to
        // accountSettings.payeeUpid as a normal payment.
        boolean isExternalTransfer = accountSettings != null && accountSettings.isIpayCustomer;

        if (paymentType == MerchantType.Normal_merchant || paymentType == MerchantType.Customer_payment) {
            // use NormalPaymentRequest for standard payments
            NormalPaymentRequest normalRequest = new NormalPaymentRequest(baseReq);
            normalRequest.setPayee(upid);
            // A fund request raised from a contact is linked through the FUND_REQUEST_BY_CONTACT
            // key and the stored additional value.
            if (getIntent().hasExtra("additionalValue") && additionalValue != null) {
                normalRequest.setAdditionalKey("FUND_REQUEST_BY_CONTACT");
                normalRequest.setAdditionalValue(additionalValue);
            }
            // prevent payment to same account
            if (normalRequest.getPayee().equalsIgnoreCase(normalRequest.getPayer())) {
                submitButton.setEnabled(true);
                showError(getString(R.string.error), getString(R.string.err_same_account_pay), DialogType.ERROR,
                        getString(R.string.close));
                return;
            }
            obj = normalRequest;

        } else if (paymentType == MerchantType.Bill_Split) {
            NormalPaymentRequest fenroTecRequest = new NormalPaymentRequest(baseReq);
            fenroTecRequest.setPayee(upid);
            fenroTecRequest.setAdditionalKey("BILL_SPLIT");

            // prepare additional value for bill split
            FenroTecPaymentRequest fenroTecDetails = new FenroTecPaymentRequest();
            // Bill-split payments carry the received owner's customer reference as the transaction
            // reference.
            fenroTecDetails.setTransactionRefNo(billDetail.getReceivedOwner().getFenroTecCustomerReference());
            fenroTecRequest.setAdditionalValue(fenroTecDetails);

            // prevent payment to same account
            if (fenroTecRequest.getPayee().equalsIgnoreCase(fenroTecRequest.getPayer())) {
                submitButton.setEnabled(true);
                showError(getString(R.string.error), getString(R.string.err_same_account_pay), DialogType.ERROR,
                        getString(R.string.close));
                return;
            }
            obj = fenroTecRequest;

        } else if (paymentType == MerchantType.Utility_merchant) {
            // Plain utility payments send the merchant id and account; Bill24 and solid-waste
            // payments also send the fee from the selected bill.
            if (!feeEnabled && !customerRequired) {
                UtilityPaymentRequest utilityRequest = new UtilityPaymentRequest(baseReq);
                obj = utilityRequest;
                utilityRequest.setUtilityMerchantId(utilityMerchantId);
                utilityRequest.setUtilityCustAccountNo(accountInput.getText().toString());
            } else {
                // use string format for bill24 amount
                baseReq.setAmount(String.format(Locale.ENGLISH, "%.2f", amountValue));
                Bill24PaymentRequest bill24Request = new Bill24PaymentRequest(baseReq);
                obj = bill24Request;
                bill24Request.setUtilityMerchantId(utilityMerchantId);
                bill24Request.setUtilityCustAccountNo(accountInput.getText().toString());
                bill24Request.setFeeAmount(feeAmount);
            }
        } else if (paymentType == MerchantType.Web_merchant || paymentType == MerchantType.Instrument_merchant) {
            InstrumentPaymentRequest instrumentRequest = new InstrumentPaymentRequest(baseReq);
            obj = instrumentRequest;
            instrumentRequest.setInstrumentReference(instrumentRef);

        } else if (paymentType == MerchantType.Fund_transfer) {
            if (isExternalTransfer) {

                NormalPaymentRequest normalRequest = new NormalPaymentRequest(baseReq);
                obj = normalRequest;
                normalRequest.setPayee(accountSettings.payeeUpid);
                // prevent payment to same account
                if (normalRequest.getPayee().equalsIgnoreCase(normalRequest.getPayer())) {
                    submitButton.setEnabled(true);
                    showError(getString(R.string.error), getString(R.string.err_same_account_pay), DialogType.ERROR,
                            getString(R.string.close));
                    return;
                }

            } else {

                FundTransferPaymentRequest ftPaymentRequest = new FundTransferPaymentRequest(baseReq);
                obj = ftPaymentRequest;
                ftPaymentRequest.setBeneficiaryName(accountInput2.getText().toString());
                // In send_anyone mode with a non-iPay recipient the fund-transfer object is
                // replaced by a SendAnyoneRequest to the chosen mobile number with an empty payee
                // name.
                if (fundTransferMode && !isExternalTransfer) {
                    // send to a mobile number instead of an account
                    SendAnyoneRequest sendAnyoneRequest = new SendAnyoneRequest();
                    obj = sendAnyoneRequest;
                    sendAnyoneRequest.setPayer(baseReq.getPayer());
                    sendAnyoneRequest.setAmount(baseReq.getAmount());
                    sendAnyoneRequest.setRemark(baseReq.getRemark());
                    sendAnyoneRequest.setPlatform(baseReq.getPlatform());
                    sendAnyoneRequest.setLatitude(baseReq.getLatitude());
                    sendAnyoneRequest.setLongitude(baseReq.getLongitude());
                    sendAnyoneRequest.setMobileNo(altAccountInput.getText().toString().trim());
                    sendAnyoneRequest.setPayeeName("");
                    sendAnyoneRequest.setTxnCurrencyType(currencyType.name());

                } else {
                    // Scheduled transfers also send the payee account token. In mobile mode RFT
                    // numbers pass through formatPhone while Bakong numbers are sent as typed;
                    // scheduled account-mode transfers do not set the payee account number here.
                    if (isScheduled) {
                        ftPaymentRequest.setPayeeAccToken(payeeAccToken);
                        ftPaymentRequest.setIsSchedulerTxn("Y");
                        if ((rftEnabled || bakongEnabled) && bakongRadio.isChecked()) {
                            if (rftEnabled) {
                                ftPaymentRequest.setPayeeMobile(formatPhone(altAccountInput.getText().toString()));
                                ftPaymentRequest.setPayerMobile(formatPhone(editPayerMobile.getText().toString()));
                            } else {
                                ftPaymentRequest.setPayeeMobile(altAccountInput.getText().toString());
                                ftPaymentRequest.setPayerMobile(editPayerMobile.getText().toString());
                            }
                        }
                    } else {
                        ftPaymentRequest.setIsSchedulerTxn("N");
                        if ((rftEnabled || bakongEnabled) && bakongRadio.isChecked()) {
                            if (rftEnabled) {
                                ftPaymentRequest.setPayeeMobile(formatPhone(altAccountInput.getText().toString()));
                                ftPaymentRequest.setPayerMobile(formatPhone(editPayerMobile.getText().toString()));
                            } else {
                                ftPaymentRequest.setPayeeMobile(altAccountInput.getText().toString());
                                ftPaymentRequest.setPayerMobile(editPayerMobile.getText().toString());
                            }

                        } else {
                            ftPaymentRequest.setPayeeAccountNo(accountNumberField.getText().toString());
                        }
                    }
                    ftPaymentRequest.setPayeeBankId(bankId);
                    ftPaymentRequest.setIsBeneficiaryAccNo("N");
                    // feesLoaded marks a favourite beneficiary, so the transfer is flagged as made
                    // through a beneficiary id, and the id itself is sent when known.
                    if (!feesLoaded) {
                        ftPaymentRequest.setIsTxnViaBeneficiaryId("N");
                    } else {
                        ftPaymentRequest.setIsTxnViaBeneficiaryId("Y");
                        if (benefId != 0) {
                            ftPaymentRequest.setBeneficiaryId(benefId);
                        }

                    }

                    /* RFT, FAST and BAKONG */
                    if (isDirty) {

                        // FAST transfers first go through the time check, which submits them or
                        // asks the user. With isDirty set and no channel chosen, nothing is sent.
                        if (rftEnabled) {
                            ftPaymentRequest.setExternalTxnMethod("RFT");
                        } else if (fastEnabled) {
                            ftPaymentRequest.setExternalTxnMethod("FAST");
                            checkFundTransferEligibility(ftPaymentRequest);
                            return;
                        } else if (bakongEnabled) {
                            ftPaymentRequest.setExternalTxnMethod("BAKONG");
                        } else {
                            return;
                        }
                    }

                }
            }
        } else if (paymentType == MerchantType.Gift) {
            // A gift to an iPay customer is a normal payment to the voucher's payee upid;
            // otherwise it is a send-anyone payment to the voucher's mobile number and the chosen
            // contact's name.
            if (giftHelper.isIpayCustomer) {
                NormalPaymentRequest giftRequest = new NormalPaymentRequest(baseReq);
                obj = giftRequest;
                giftRequest.setPayee(upid);
                giftRequest.setGiftId(giftHelper.voucherResponse.getId());
                giftRequest.setIsGiftPayment("Y");
                // prevent payment to same account
                if (giftRequest.getPayee().equalsIgnoreCase(giftRequest.getPayer())) {
                    submitButton.setEnabled(true);
                    showError(getString(R.string.error), getString(R.string.err_same_account_pay), DialogType.ERROR,
                            getString(R.string.close));
                    return;
                }
            } else {
                SendAnyoneRequest sendAnyoneRequest = new SendAnyoneRequest();
                obj = sendAnyoneRequest;
                sendAnyoneRequest.setPayer(baseReq.getPayer());
                sendAnyoneRequest.setAmount(baseReq.getAmount());
                sendAnyoneRequest.setRemark(baseReq.getRemark());
                sendAnyoneRequest.setPlatform(baseReq.getPlatform());
                sendAnyoneRequest.setLatitude(baseReq.getLatitude());
                sendAnyoneRequest.setLongitude(baseReq.getLongitude());
                sendAnyoneRequest.setMobileNo(giftHelper.giftVoucher.getPayeeMobileNo().trim());
                sendAnyoneRequest.setPayeeName(giftHelper.selectedContact.getName());
                sendAnyoneRequest.setIsGiftPayment("Y");
                sendAnyoneRequest.setGiftId(giftHelper.voucherResponse.getId());

                sendAnyoneRequest.setTxnCurrencyType(currencyType.name());
            }
        } else if (paymentType == MerchantType.Loan_against_FD_repayment) {
            // Loan repayment sends the loan account from accountInput and the "loan_no" extra.
            LoanRepaymentRequest loanRepaymentRequest = new LoanRepaymentRequest(baseReq);
            obj = loanRepaymentRequest;
            loanRepaymentRequest.setBeneficiaryName(payeeNameView.getText().toString());
            loanRepaymentRequest.setPayeeAccountNo(accountInput.getText().toString());
            loanRepaymentRequest.setLoanNo(getIntent().getStringExtra("loan_no"));
        } else {
            return;
        }
        // obj is non-null here, since every branch that reaches this line assigned it.
        submitSecureRequest(obj);

    }

    public void confirmSecurePayment() {
        // Posts the request stored by the last submitSecureRequest without rebuilding or
        // re-encrypting it.
        submitSecurePayment(secureRequest);

    }

    public boolean actionBarClick(View v) {
        // Left icon: from NFC or a notification it goes to home or pending, otherwise it finishes.
        // Right icon finishes. It always returns true.
        int id = v.getId();
        if (id == R.id.ivActionBarLeft) {
            if (fromNfc || getIntent().hasExtra("notification")) {
                openHomeOrPending();
                return true;
            }
            finish();
        } else if (id == R.id.ivActionBarRight) {
            finish();
        }
        return true;
    }

    public void submitRePayment() {
        // Builds the repayment request for a confirmed transaction, with zero coordinates and the
        // "transaction_id" extra (-1 when missing). Unlike submitPayment, the payer has no session
        // fallback.
        RePaymentRequest request = new RePaymentRequest();
        request.setPlatform("Android");
        request.setRemark(remarkInput.getText().toString());
        request.setLatitude("0.0");
        request.setLongitude("0.0");
        request.setAmount(AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")));
        request.setTxnCurrencyType(currencyType.name());
        request.setTransactionId(getIntent().getIntExtra("transaction_id", -1));
        request.setPayer(amount);
        request.setCustomerId(ApiClient.getSession().getCustomerId());
        // Same channel rule as submitPayment: FAST goes through the repayment time check, and
        // isDirty with no channel sends nothing.
        if (isDirty) {

            if (rftEnabled) {
                request.setExternalTxnMethod("RFT");
            } else if (fastEnabled) {
                request.setExternalTxnMethod("FAST");
                requestPayment(request);
                return;
            } else if (bakongEnabled) {
                request.setExternalTxnMethod("BAKONG");
            } else {
                return;
            }
        }
        submitSecureRequest(request);
    }

    public void clickCurrencyType(View v) {
        // Maps the clicked button to a currency; a view with another id leaves currencyType null
        // and all three buttons unselected.
        CurrencyTypes currencytype = null;
        int id = v.getId();
        if (id == R.id.btnCurUsd) {
            currencytype = CurrencyTypes.USD;
        } else if (id == R.id.btnCurThb) {
            currencytype = CurrencyTypes.THB;
        } else if (id == R.id.btnCurKhr) {
            currencytype = CurrencyTypes.KHR;
        }
        // The clicked button gets the pressed background and white text, the other two the plain
        // background and black text.
        usdButton.setBackgroundResource(v.getId() == R.id.btnCurUsd ? R.drawable.btn_grey_clicked : R.drawable.btn_grey);
        thbButton.setBackgroundResource(v.getId() == R.id.btnCurThb ? R.drawable.btn_grey_clicked : R.drawable.btn_grey);
        khrButton.setBackgroundResource(v.getId() == R.id.btnCurKhr ? R.drawable.btn_grey_clicked : R.drawable.btn_grey);
        usdButton.setTextColor(
                getResources().getColor(v.getId() == R.id.btnCurUsd ? R.color.white : R.color.black));
        thbButton.setTextColor(
                getResources().getColor(v.getId() == R.id.btnCurThb ? R.color.white : R.color.black));
        khrButton.setTextColor(
                getResources().getColor(v.getId() == R.id.btnCurKhr ? R.color.white : R.color.black));
        currencyType = currencytype;
        // Changing currency always reloads limits, since limits are per currency.
        buildTransactionLimit();

        Log.d(String.valueOf(isDirty), "onItemSelected: loadBalance: bool isExternalBank ");
        if (feeEnabled || customerRequired) {
            if (currencyType != null) {
                // For Bill24, the entry in the new currency supplies the fee, total outstanding,
                // amount and payment token. Amounts are read from "<currency> <number>" texts, so
                // "KHR 40,000" gives "40000".
                if (bill24OutstandingResponses != null) {
                    // pick the outstanding bill for the selected currency
                    for (int i = 0; i < bill24OutstandingResponses.size(); i++) {
                        if (currencyType.equalsName(bill24OutstandingResponses.get(i).getCurrency())) {
                            bill24OutstandingResponse = bill24OutstandingResponses.get(i);
                            feeAmount = AmountFormatter.formatAmount(bill24OutstandingResponse.getFeeAmount()
                                    .split(" ")[1].replaceAll(",", ""));
                            totalOutstanding = AmountFormatter.formatAmount(bill24OutstandingResponse
                                    .getTotalOutstanding().split(" ")[1].replaceAll(",", ""));
                            String amt = bill24OutstandingResponse.getInvoiceAmount().split(" ")[1]
                                    .replaceAll(",", "");
                            amt = AmountFormatter.formatAmount(amt);
                            currency = bill24OutstandingResponse.getCurrency();
                            paymentToken = bill24OutstandingResponse.getPaymentToken();
                            outstandingView.setEnabled(true);
                            outstandingView.setTextColor(getResources().getColor(R.color.light_blue));
                            amountInput.setText(AmountFormatter.formatDisplayAmount(amt));
                            // The amount field is unlocked only when the bill allows overpaying or
                            // partial payment; otherwise it keeps its locked state from onCreate.
                            if (bill24OutstandingResponse.isAllowExceedPayment()
                                    || bill24OutstandingResponse.isAllowPartialPayment()) {
                                amountInput.setEnabled(true);
                            }

                            break;
                        }
                    }
                }
            }
        }
    }

    public void clickFavLable(View v) {
        // Shows or hides the nickname panel until showConfirmation sets errorCode.
        if (errorCode == 0)
            layoutFavorite.setVisibility(layoutFavorite.isShown() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // hide the keyboard when touching outside the focused account field
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && v.getId() == accountInput.getId()
                    && (accountInput.hasFocus()) && (feeEnabled || customerRequired)) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    accountInput.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        boolean ret = super.dispatchTouchEvent(ev);

        // The event also goes to accountInput's own onTouchEvent when the normal dispatch did not
        // consume it.
        return ret || accountInput.onTouchEvent(ev);
    }

    public void showServiceFeeDialog(String fees, PaymentSecureRequest request) {
        // Asks the user to accept a non-zero fee. Confirm posts the already encrypted request;
        // cancel closes the dialog and re-enables submit.
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvmessage = dialog.findViewById(R.id.tvmessage);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        tvTitle.setText(getString(R.string.service_charge));
        tvmessage.setText(getString(R.string.commission_charge_as) + " " + currencyType.name() + " " + fees + " "
                + getString(R.string.service_fee));
        btnOk.setText(R.string.confirm);
        btnCancel.setText(R.string.cancel_button);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                submitSecurePayment(request);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                submitButton.setEnabled(true);
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is passed to showErrorIfSessionActive for the not-logged-in and
        // no-default-account dialogs; OK restarts the main screen in a cleared task.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, ActMainScreen.class).putExtra("try_me", "hide")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 101) {
            // After code 101 succeeds the payment is sent again, as a repayment when confirmed is
            // set; a cancel re-enables submit.
            if (resultCode == RESULT_OK) {
                if (confirmed)
                    submitRePayment();
                else
                    submitPayment();
            } else if (resultCode == RESULT_CANCELED) {
                submitButton.setEnabled(true);
            }
        } else if (requestCode == 2) {
            // Code 2 is passed for the no-verified-accounts dialog and code 3 for the
            // no-associated-accounts warning; OK opens the matching accounts screen, cancel
            // finishes.
            if (resultCode == RESULT_OK) {
                openAccounts();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 1010) {
            if (resultCode == RESULT_OK) {
                openHomeOrPending();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                openAssociatedAccounts();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 504) {
            // Code 504 is passed with connection dialogs; either result closes this screen.
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 7) {
            // Code 7 is passed for the try-me registration dialog: 301 and 302 log out with or
            // without requiring login again, 300 just finishes.
            if (resultCode == 301) {
                loginRequired = true;
                logout();
            } else if (resultCode == 302) {
                loginRequired = false;
                logout();
            } else if (resultCode == 300) {
                finish();
            }

        } else if (requestCode == 6) {
            if (resultCode == 301) {
                loginRequired = true;
                logout();
            } else if (resultCode == 302) {
                loginRequired = false;
                logout();
            }

        } else if (requestCode == 1028) {
            // 1028 is the success popup: 1029 goes home or to pending, 1033 opens the favourite
            // screen.
            if (resultCode == 1029) {
                openHomeOrPending();
            } else if (resultCode == 1033) {
                openFavourite();
            }
        } else if (requestCode == REQ_NEW_FAVOURITE) {
            if (resultCode == RESULT_OK) {
                String nickname = data.getStringExtra("nick_name");
                saveFavourite(nickname, getIntent().getStringExtra("additionalApi"));
            }
        } else if (requestCode == 1049) {

            // The contact picker result fills the mobile field. In send_anyone mode the whole
            // ContactNumber object and its name are taken, otherwise only the number.
            if (data != null) {
                ContactNumber contactNumber = new ContactNumber();

                if (fundTransferMode) {
                    accountSettings.isSendAnyoneSelected = true;
                    contactNumber = (ContactNumber) data.getSerializableExtra("contact_number_details");
                    contactName = contactNumber.getName();
                } else {
                    contactNumber.setContactNumber(data.getStringExtra("contact_number"));
                }
                altAccountInput.setText(data.getStringExtra("contact_number"));

                // The fund-transfer form is told about the contact and limits are reloaded only
                // when accountSettings exists and its layout is visible.
                if (accountSettings != null && fundTransferLayout.getVisibility() == View.VISIBLE) {
                    accountSettings.contactListener.onContactSelected(contactNumber, "send_anyone");
                    buildTransactionLimit();
                }

            }
        } else if (requestCode == 1050) {
            openHomeOrPending();
        } else if (requestCode == 1062) {
            Intent intent = new Intent(this, ActRegisterKyc.class);
            intent.putExtra("username", ApiClient.getSession().getUsername());
            intent.putExtra("userstatus", "reject");
            startActivity(intent);
        } else if (requestCode == 1048) {
            if (resultCode == RESULT_OK) {
                // 1048 comes from the contacts permission dialog in send_anyone mode; OK asks the
                // system for READ_CONTACTS.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1012);
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_merchant_payment);
        // onNewIntent runs first so transactionType is resolved before setupViews loads purposes
        // at the end.
        onNewIntent(getIntent());
        setupActionBar(getResources().getString(R.string.title_activity_act_merchant_payment), R.drawable.titlepay, false, R.drawable.close, false);

        // Only a logged-in user with verified associated accounts gets the form. The other cases
        // show a dialog whose request code onActivityResult handles, and those paths bind no form
        // views.
        if(app.getUserSession().getLoggedInUser() == null) {
            showErrorIfSessionActive(getString(R.string.error), getString(R.string.not_logged), DialogType.ERROR, 1, getString(R.string.close));
        }else {
            if(app.getUserSession().hasAssociatedAccounts()){
                if(app.getUserSession().hasVerifiedAccounts()) {
                    hideKeyboardPopupOnStartingUI(findViewById(R.id.merchant_payment));

                    amountInput = (EditText)findViewById(R.id.etAmount);
                    amountLayout = (TextInputLayout)findViewById(R.id.lytAmount);
                    remarkInput = (EditText)findViewById(R.id.etRemark);
                    accountInput = (EditText)findViewById(R.id.etUtilityAccNo);
                    accountNumberField = (EditText)findViewById(R.id.etBenefAcNo);
                    accountInput2 = (EditText)findViewById(R.id.etBenefName);
                    RelativeLayout bakongLayout = (RelativeLayout)findViewById(R.id.ivMerchant);
                    merchantImage = (ImageView) findViewById(R.id.ivMerchantImage);
                    payeeNameView = (TextView) findViewById(R.id.tvMerchantName);
                    accountSpinner = (Spinner) findViewById(R.id.spnAccounts);
                    merchantBranchSpinner = (Spinner) findViewById(R.id.spnMerchantBranch);
                    bankSpinner = (Spinner) findViewById(R.id.spnBenefBank);
                    merchantBranchLayout = (LinearLayout) findViewById(R.id.lytMerBrnch);
                    cusAccountsLayout = (LinearLayout) findViewById(R.id.lytCusAccounts);
                    utilityLayout = (TextInputLayout) findViewById(R.id.lytUtility);
                    LinearLayout favLayout = (LinearLayout) findViewById(R.id.lytFavourite);
                    favLabelLayout = (LinearLayout) findViewById(R.id.lytFavLabel);
                    layoutFavorite = (RelativeLayout) findViewById(R.id.lytNickname);
                    fundTransferLayout = (RelativeLayout) findViewById(R.id.lytFundTransfer);
                    giftLayout = (RelativeLayout) findViewById(R.id.lytGift);
                    logoImage = (ImageView) findViewById(R.id.iv_powered_by);
                    nicknameView = (TextView) findViewById(R.id.etNickname);
                    editButton = (Button) findViewById(R.id.btnFavSave);
                    submitButton = (Button) findViewById(R.id.btnPay);
                    usdButton = (Button) findViewById(R.id.btnCurUsd);
                    khrButton = (Button) findViewById(R.id.btnCurKhr);
                    thbButton = (Button) findViewById(R.id.btnCurThb);
                    utilityParentLayout = (LinearLayout) findViewById(R.id.lytUtilityParent);
                    balanceLayout = (LinearLayout) findViewById(R.id.lytBalance);
                    outstandingView = (TextView) findViewById(R.id.tvOutstanding);

                    banhjiLayout = (RelativeLayout) findViewById(R.id.lytBanhji);
                    banhjiCloseButton = (Button) findViewById(R.id.btnBanhjiClose);

                    avblBalanceView = (TextView) findViewById(R.id.avbl_balance);
                    maxPerTransactionText = (TextView) findViewById(R.id.per_max_amount);

                    pendingIcon = (ImageView) findViewById(R.id.ivRft);
                    checkIcon = (ImageView) findViewById(R.id.ivFast);
                    bakongIcon = (ImageView) findViewById(R.id.ivBakong);

                    statusIcon = (ImageView) findViewById(R.id.ivValidation);

                    // The amount watcher is attached before any extra writes an amount, so preset
                    // amounts are formatted by it too.
                    amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));

                    // Payer accounts start loading before the payee-type setup, so the callback
                    // may run before or after the fields below are set.
                    loadAssociatedAccounts();

                    Bundle bundle = getIntent().getExtras();

                    String title;

                    int icon, icon1;

                    boolean icon2;

                    // A "history" extra marks a repeat of an earlier payment; additionalApiFlag
                    // may clear it again at the end.
                    if(getIntent().hasExtra("history")) confirmed = true;

                    if(bundle.containsKey("fromBeacon")) {
                        favLayout.setVisibility(View.GONE);
                    }

                    if(bundle.containsKey("fromNfc")){
                        fromNfc = true;
                        favLayout.setVisibility(View.GONE);
                        title = getResources().getString(R.string.title_activity_act_merchant_payment);
                        icon = R.drawable.titlepay;
                        icon1 = R.drawable.close;
                        icon2 = true;
                    }else{
                        title = getResources().getString(R.string.title_activity_act_merchant_payment);
                        icon = R.drawable.back;
                        icon1 = 0;
                        icon2 = false;
                    }

                    setupActionBar(title, icon, true, icon1, icon2);

                    String paymentType = getIntent().getStringExtra("payee_type");

                    // payee_type must be present, since it is dereferenced directly. Each branch
                    // sets paymentType, shows its sections and sets the summary title.
                    if(paymentType.equalsIgnoreCase(MerchantType.Search_merchant.name())){

                        this.paymentType = MerchantType.Normal_merchant;

                        utilityParentLayout.setVisibility(View.GONE);

                        logoImage.setVisibility(View.GONE);

                        merchantId = getIntent().getIntExtra("id", 0);
                        branchId = getIntent().getIntExtra("branch_id", 0);

                        loadBranches();

                        paymentTitle = getResources().getString(R.string.title_activity_act_merchant_payment);

                    }else if(paymentType.equalsIgnoreCase(MerchantType.Utility_merchant.name())){

                        isBankAccLoaded = true;
                        this.paymentType = MerchantType.Utility_merchant;

                        utilityParentLayout.setVisibility(View.VISIBLE);

                        loadUtilityProviderLogo();

                        utilityMerchantId = bundle.getInt("utility_merchant_id", 0);

                        String labelText = bundle.getString("label_text");

                        utilMerchCode = bundle.getString("utilMerchCode");

                        String providerCode = bundle.getString("utilProviderCode");

                        String rfCode = "METF";

                        // hasRefeId is true only for merchant code "METF".
                        hasRefeId = rfCode.equals(utilMerchCode);

                        // The four BILL24 provider codes turn on the token-based fee flow and lock
                        // the amount and outstanding controls until a bill is loaded.
                        if("BILL24_GENERAL_KHR".equals(providerCode) ||
                                "BILL24_GENERAL_USD".equals(providerCode) ||
                                "BILL24_UTILITY_KHR".equals(providerCode) ||
                                "BILL24_UTILITY_USD".equals(providerCode)) {
                            feeEnabled = true;
                        }

                        String solidCode = "solidWaste";

                        customerRequired = solidCode.equals(providerCode);

                        String y = "Y";

                        additionalApiFlag = y.equals(bundle.getString("additionalApi"));

                        if(hasRefeId) amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                        if(feeEnabled || customerRequired){
                            amountInput.setEnabled(false);
                            outstandingView.setEnabled(false);
                            outstandingView.setTextColor(getResources().getColor(R.color.tab_header_dark_grey));
                        }

                        try{
                            // The label gets a required marker: "Meter No" becomes "Meter No *". A
                            // missing label throws inside the try and falls back to "Account No
                            // *".
                            if(!labelText.contains("*")) labelText = bundle.getString("label_text") + " *";
                        }catch (Exception e){
                            labelText = "Account No *";
                        }

                        // A preset utility account is locked, except for Bill24 and solid waste,
                        // which always need the account typed so the bill can be looked up.
                        if(getIntent().hasExtra("util_ac_no") && !feeEnabled && !customerRequired){
                            String caNo = bundle.getString("util_ac_no");
                            accountInput.setText(caNo);
                            accountInput.setEnabled(false);
                        }else{
                            accountInput.setEnabled(true);
                            utilityLayout.setHint(labelText);
                        }

                        String isFavourite = "isFavourite";
                        // A favourite sets feesLoaded and shows its nickname, which also locks the
                        // account unless the outstanding lookup is on.
                        if(getIntent().hasExtra(isFavourite) && getIntent().getBooleanExtra(isFavourite, false)) {
                            String favNickName = getIntent().getStringExtra("favNickName");
                            favId = getIntent().getIntExtra("favId", 0);
                            feesLoaded = true;
                            showConfirmation(favNickName);
                        }

                        if(getIntent().hasExtra("pkg_amount")) {
                            String pkgAmount = getIntent().getStringExtra("pkg_amount");
                            amountInput.setText(pkgAmount);
                            amountInput.setEnabled(false);
                        }

                        // With a prefix, the field starts as the prefix with the cursor after it.
                        // Deleting into the prefix rewrites it, so "012" stays even when the user
                        // backspaces to "01".
                        if(getIntent().hasExtra("accFormat")) {
                            accFormat = getIntent().getStringExtra("accFormat");
                            accountInput.setText(accFormat);
                            accountInput.setSelection(accFormat.length());
                            // keeps the account number prefix from being deleted
                            accountInput.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    if(s.length() < accFormat.length()){
                                        accountInput.setText(accFormat);
                                        accountInput.setSelection(accFormat.length());
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) { }
                            });
                        }

                        // The outstanding lookup needs an editable, empty account field (unless
                        // confirmed) and the Outstanding link.
                        if(additionalApiFlag) {
                            accountInput.setEnabled(true);
                            if(!confirmed) accountInput.setText("");
                            outstandingView.setVisibility(View.VISIBLE);

                            banhjiCloseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    banhjiLayout.setVisibility(View.GONE);
                                }
                            });

                            outstandingView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // The link toggles the panel. Opening it shows Bill24 details
                                    // when a bill currency is chosen, else fetches the Banhji
                                    // outstanding for the typed account.
                                    if (banhjiLayout.getVisibility() == View.VISIBLE) {
                                        banhjiLayout.setVisibility(View.GONE);
                                    } else {
                                        banhjiLayout.setVisibility(View.VISIBLE);
                                        if(!accountInput.getText().toString().isEmpty() &&
                                                (feeEnabled || customerRequired) && currencyType != null){
                                            populateInvoiceDetails();
                                        } else if(!accountInput.getText().toString().isEmpty()) {
                                            loadBanhjiOutstanding();
                                        }
                                    }
                                }
                            });

                            accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    // Leaving a non-empty account field loads Bill24 bills when a
                                    // currency is already set under Bill24 or solid waste,
                                    // otherwise the Banhji outstanding.
                                    if(!hasFocus && !accountInput.getText().toString().isEmpty()){
                                        if((feeEnabled || customerRequired) && currencyType != null){
                                            loadBill24Outstanding();
                                        }else {
                                            loadBanhjiOutstanding();
                                        }
                                    }
                                }
                            });
                        }else {
                            outstandingView.setVisibility(View.GONE);
                        }

                        utilityLayout.setHint(labelText);

                        merchantBranchLayout.setVisibility(View.GONE);

                        setupActionBar(getResources().getString(R.string.bill_payment), R.drawable.back, true, 0, false);

                        paymentTitle = getResources().getString(R.string.bill_payment);

                        accountInput2.setFilters(new InputFilter[] { new InputFilter() {
                                    @Override
                                    public CharSequence filter(CharSequence source,
                                                               int start, int end, Spanned dest, int dstart, int dend) {
                                        // An empty insertion, such as a deletion, passes through.
                                        // Characters that are not letters or spaces are removed
                                        // from the insertion, so typing "5" inserts nothing.
                                        if (source.length() == 0) {
                                            return source;
                                        }
                                        String toCheck = source.toString();
                                        String translations = "^[\\p{L}\\p{Zs}]+$";
                                        boolean value = toCheck.matches(translations);
                                        if (!value) {
                                            return keepLettersAndSpaces(source, start, end);
                                        }
                                        return source;
                                    }
                                }
                        });

                    }else if(paymentType.equalsIgnoreCase(MerchantType.Fund_transfer.name())){

                        merchantImage.setImageDrawable(getResources().getDrawable(R.drawable.send_money_ic));
                        logoImage.setVisibility(View.GONE);
                        this.paymentType = MerchantType.Fund_transfer;

                        fundTransferLayout.setVisibility(View.VISIBLE);

                        // The beneficiary views were already bound above with the same ids;
                        // binding again gives the same views.
                        bankSpinner = (Spinner) findViewById(R.id.spnBenefBank);
                        accountInput2 = (EditText) findViewById(R.id.etBenefName);
                        accountNumberField = (EditText) findViewById(R.id.etBenefAcNo);

                        externalBankLayout = (LinearLayout) findViewById(R.id.lytExternalBank);

                        currencyLayout = (LinearLayout) findViewById(R.id.lytSendTO);

                        firstOptionButton = (Button) findViewById(R.id.btnRft);
                        fastButton = (Button) findViewById(R.id.btnFast);
                        bakongButton = (Button) findViewById(R.id.btnBakong);
                        accountRadio = (RadioButton) findViewById(R.id.rbAccount);
                        accountIcon = (ImageView) findViewById(R.id.btnContacts);
                        bakongRadio = (RadioButton) findViewById(R.id.rbMobile);
                        mobileNoLayout = (LinearLayout) findViewById(R.id.lytMobileNo);
                        payerMobileLayout = (LinearLayout) findViewById(R.id.lytPayerMobile);
                        editPayerMobile = (EditText) findViewById(R.id.etPayerMobile);

                        benefAcNoLayout = (LinearLayout) findViewById(R.id.lytBenefAcNo);
                        altAccountInput = (EditText) findViewById(R.id.etMobileNo);

                        accountInput2.setFilters(new InputFilter[] { new InputFilter() {
                                    @Override
                                    public CharSequence filter(CharSequence source,
                                                               int start, int end, Spanned dest, int dstart, int dend) {
                                        if (source.length() == 0) {
                                            return source;
                                        }
                                        String toCheck = source.toString();
                                        String translations = "^[\\p{L}\\p{Zs}]+$";
                                        boolean value = toCheck.matches(translations);
                                        if (!value) {
                                            return keepLettersAndSpaces(source, start, end);
                                        }
                                        return source;
                                    }
                                }
                        });

                        // Leaving the account field runs the same checks as validateAccount();
                        // focusing it clears the error and hides the status icon.
                        accountNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                if(!hasFocus){
                                    try {
                                        Bank bank = banks.get(bankSpinner.getSelectedItemPosition());
                                        if(accountNumberField.getText().toString().matches(bank.getAccountRegexPattern())) {
                                            if("Y".equalsIgnoreCase(bank.getAccValidationRequired())){

                                                verifyAccount(accountNumberField.getText().toString(), bank.getId(), accountInput2);

                                            }else if(("Y".equalsIgnoreCase(bank.getIsRftEnabled()) || "Y".equalsIgnoreCase(bank.getIsBakongEnabled()))){
                                                if(rftEnabled){
                                                    verifyAccountWithNetwork(accountNumberField.getText().toString(), "RFT", bank.getCode(), accountInput2, bank.getId());
                                                }else if(bakongEnabled){
                                                    verifyAccountWithNetwork(accountNumberField.getText().toString(), "BAKONG", bank.getCode(), accountInput2, bank.getId());
                                                }
                                            }else {
                                                accountInput2.setEnabled(true);
                                                statusIcon.setVisibility(View.VISIBLE);
                                                statusIcon.setImageDrawable(getDrawable(R.drawable.ico_success));
                                                submitButton.setEnabled(true);
                                                submitButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
                                            }
                                        } else {
                                            accountInput2.setEnabled(true);
                                            accountNumberField.setError(null);
                                            statusIcon.setVisibility(View.INVISIBLE);
                                            submitButton.setEnabled(true);
                                            submitButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    accountInput2.setEnabled(true);
                                    accountNumberField.setError(null);
                                    statusIcon.setVisibility(View.INVISIBLE);
                                }
                            }
                        });

                        // Choosing RFT or Bakong forces account mode and unchecks the mobile radio
                        // before selecting the channel; limits reload afterwards with the new
                        // channel.
                        firstOptionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                accountMode = true;
                                accountRadio.setChecked(true);
                                bakongRadio.setChecked(false);

                                showPaymentStep(false);

                                buildTransactionLimit();
                            }
                        });

                        fastButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                selectFastOption(false);
                                buildTransactionLimit();

                            }
                        });

                        bakongButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                accountMode = true;
                                accountRadio.setChecked(true);
                                bakongRadio.setChecked(false);

                                selectBakongOption(false);
                                buildTransactionLimit();

                            }
                        });

                        accountRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                                if(accountRadio.isChecked()){

                                    // The previous mode is cached so limits reload only when
                                    // switching from mobile to account mode.
                                    boolean cached = accountMode;
                                    mobileMode = false;
                                    accountMode = true;

                                    mobileNoLayout.setVisibility(View.GONE);
                                    benefAcNoLayout.setVisibility(View.VISIBLE);

                                    accountNumber = null;
                                    accountNumberAlt = null;

                                    if(!cached) buildTransactionLimit();

                                }else{
                                    mobileNoLayout.setVisibility(View.VISIBLE);
                                    benefAcNoLayout.setVisibility(View.GONE);
                                }
                            }
                        });

                        bakongRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                                if(bakongRadio.isChecked()){
                                    mobileMode = true;
                                    accountMode = false;
                                    mobileNoLayout.setVisibility(View.VISIBLE);
                                    payerMobileLayout.setVisibility(View.VISIBLE);
                                    benefAcNoLayout.setVisibility(View.GONE);

                                    // Marks the active channel's mobile mode, reloads limits and
                                    // fills the payer mobile from the customer record.
                                    if(rftEnabled){
                                        accountNumber = "Y";
                                    }else if(bakongEnabled){
                                        accountNumberAlt = "Y";
                                    }

                                    buildTransactionLimit();
                                    fetchCustomerPhone(app.getUserSession().getLoggedInUser());

                                } else  {
                                    mobileNoLayout.setVisibility(View.GONE);
                                    payerMobileLayout.setVisibility(View.GONE);
                                    benefAcNoLayout.setVisibility(View.VISIBLE);

                                }
                            }
                        });

                        accountIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent1 = new Intent(ActPaymentCommon.this, ActSelectContact.class);
                                intent1.putExtra("send_anyone", "Y");
                                startActivityForResult(intent1, 1049);
                            }
                        });

                        // "N" marks a mobile-based beneficiary and takes the mobile from
                        // "payeeMobile"; any other value marks an account-based one.
                        if(getIntent().hasExtra("isBankAccountBased")){
                            if(getIntent().getStringExtra("isBankAccountBased").equalsIgnoreCase("N")){
                                firstOptionSelected = false;
                                defaultAccountNumber = getIntent().getStringExtra("payeeMobile");
                            }else{
                                firstOptionSelected = true;
                            }
                        }


                        String isFavourite = "isFavourite";
                        // A favourite beneficiary copies the bank, ids, channel flags and the
                        // uncensored account from extras, sets feesLoaded, and applies the preset
                        // channel before the bank list arrives.
                        if(getIntent().hasExtra(isFavourite) && getIntent().getBooleanExtra(isFavourite, false)) {
                            accountNumberField.setText(getIntent().getStringExtra("benefAccountNo"));
                            accountInput2.setText(getIntent().getStringExtra("name"));
                            accountNumberField.setEnabled(false);
                            bankId = getIntent().getIntExtra("benefBankId", 0);
                            favId = getIntent().getIntExtra("favId", 0);
                            benefId = getIntent().getIntExtra("benefId", 0);
                            fastEnabled = getIntent().getStringExtra("isFastEnabled").equalsIgnoreCase("Y");
                            rftEnabled = getIntent().getStringExtra("isRftEnabled").equalsIgnoreCase("Y");
                            bakongEnabled = getIntent().getStringExtra("isBakongEnabled").equalsIgnoreCase("Y");
                            transferType = getIntent().getStringExtra("txnChannel");
                            prefilledAccount = getIntent().getStringExtra("unCensoredBeneficiaryAccountNo");
                            feesLoaded = true;
                            updateTransferOptions();
                            showConfirmation(getIntent().getStringExtra("favNickName"));
                            if(!firstOptionSelected) {
                                fastButton.setEnabled(false);
                                firstOptionButton.setEnabled(false);
                            }
                        }else if(getIntent().hasExtra("send_anyone")){
                            // send_anyone mode hides THB and lets FundTransferForm manage the
                            // recipient. Without contacts permission the permission dialog (code
                            // 1048) is shown.
                            fundTransferMode = true;
                            thbButton.setVisibility(View.GONE);
                            accountSettings = new FundTransferForm(this, fundTransferLayout, getIntent().getExtras(),
                                    null, null, submitButton, fundTransferMode, this);

                            if(PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                                    != PackageManager.PERMISSION_GRANTED){
                                String title2 = getString(R.string.permission_required_title);
                                String message = getString(R.string.permission_request_contacts_1);
                                String positive = getString(R.string.ok);
                                showErrorIfSessionActive(title2, message, DialogType.PERMISSION, 1048, positive);

                            }
                        }

                        // A confirmed transfer shows the earlier beneficiary locked, with the bank
                        // from the "payee" extra as the only spinner entry. The local list here is
                        // separate from the banks field.
                        if(confirmed) {
                            String benefAcNo = bundle.getString("benefAccountNo");
                            accountNumberField.setText(benefAcNo);
                            accountNumberField.setEnabled(false);

                            String benefName = bundle.getString("name");
                            accountInput2.setText(benefName);
                            accountInput2.setEnabled(false);

                            transferType = getIntent().getStringExtra("txnChannel");

                            Bank bank = (Bank) bundle.getSerializable("payee");

                            if(bank.getIsRftEnabled().equals("Y")) rftEnabled = true;
                            if(bank.getIsFastEnabled().equals("Y")) fastEnabled = true;
                            if(bank.getIsBakongEnabled().equals("Y")) bakongEnabled = true;

                            updateTransferOptions();

                            ArrayList<Bank> banks = new ArrayList<>();
                            banks.add(bank);
                            bankSpinner.setClickable(false);
                            setupBankSpinner(banks);
                        }

                        merchantBranchLayout.setVisibility(View.GONE);

                        utilityParentLayout.setVisibility(View.GONE);

                        setupActionBar(getResources().getString(R.string.fund_transfer), R.drawable.back, true, 0, false);

                        paymentTitle = getResources().getString(R.string.fund_transfer);

                        // A schedule locks the beneficiary and loads only its bank; otherwise the
                        // full bank list is loaded.
                        if(bundle.containsKey("schedule")){
                            isScheduled = true;
                            scheduleNotification = (SchedulePaymentNotification)bundle.getSerializable("schedule");
                            accountNumberField.setText(scheduleNotification.getPayeeBankAccNo());
                            accountNumberField.setEnabled(false);
                            accountInput2.setText(scheduleNotification.getBeneficiaryName());
                            accountInput2.setEnabled(false);
                            bankId = scheduleNotification.getPayeeBankId();
                            payeeAccToken = scheduleNotification.getPayeeAccToken();
                            bankSpinner.setClickable(false);
                            transferType = scheduleNotification.getTxnChannel();
                            loadBank(scheduleNotification.getPayeeBankId());
                        }else {
                            loadBanks();
                        }

                    }else if(paymentType.equalsIgnoreCase(MerchantType.Instrument_merchant.name())){
                        isBankAccLoaded = true;
                        this.paymentType = MerchantType.Instrument_merchant;
                        logoImage.setVisibility(View.GONE);
                        merchantBranchLayout.setVisibility(View.GONE);
                        utilityParentLayout.setVisibility(View.GONE);

                        instrumentRef = getIntent().getStringExtra("instrumentRef");


                        // An EMV string equal to the instrument reference is dropped, so only a
                        // distinct payload is sent as "emvString".
                        if(getIntent().hasExtra("emvString")){
                            emvData = getIntent().getStringExtra("emvString");
                            if(!isBlank(emvData)){
                                if(emvData.equalsIgnoreCase(instrumentRef)){
                                    emvData = null;
                                }
                            }
                        }


                        upid = getIntent().getStringExtra("upid");

                        String typeV12 = getIntent().getStringExtra("txn_type");

                        String tag = "EC";

                        String getTitle;

                        // txn_type "EC" sets the customer-payment title in both the action bar and
                        // the summary title; txn_type must be present.
                        if(typeV12.equalsIgnoreCase(tag)) {
                            setupActionBar(getResources().
                                    getString(R.string.title_activity_act_customer_payment), R.drawable.back, true, 0, false);
                            getTitle = getResources().getString(R.string.title_activity_act_customer_payment);
                        }else {
                            getTitle = getResources().
                                    getString(R.string.title_activity_act_merchant_payment);
                        }

                        paymentTitle = getTitle;
                    }else if(paymentType.equalsIgnoreCase(MerchantType.Normal_merchant.name())){
                        isBankAccLoaded = true;
                        logoImage.setVisibility(View.GONE);
                        this.paymentType = MerchantType.Normal_merchant;

                        upid = getIntent().getStringExtra("upid");
                        merchantBranchLayout.setVisibility(View.GONE);
                        utilityParentLayout.setVisibility(View.GONE);
                        String isFavourite = "isFavourite";
                        if(getIntent().hasExtra(isFavourite) && getIntent().getBooleanExtra(isFavourite, false)) {
                            String favNickName = getIntent().getStringExtra("favNickName");
                            favId = getIntent().getIntExtra("favId", 0);
                            merchantId = getIntent().getIntExtra("id", 0);
                            Log.d(getIntent().getStringExtra("purposeType"), "onCreate: fav");
                            feesLoaded = true;
                            showConfirmation(favNickName);
                        }

                        String getTitle = getResources().getString(R.string.title_activity_act_merchant_payment);

                        paymentTitle = getTitle;

                    }else if(paymentType.equalsIgnoreCase(MerchantType.Customer_payment.name())){
                        isBankAccLoaded = true;
                        this.paymentType = MerchantType.Customer_payment;
                        upid = getIntent().getStringExtra("upid");
                        favLayout.setVisibility(View.GONE);
                        merchantBranchLayout.setVisibility(View.GONE);
                        utilityParentLayout.setVisibility(View.GONE);
                        logoImage.setVisibility(View.GONE);

                        setupActionBar(getResources().
                                getString(R.string.title_activity_act_customer_payment), R.drawable.back, true, 0, false);

                        paymentTitle = getResources().getString(R.string.title_activity_act_customer_payment);

                        if(getIntent().hasExtra("additionalValue")) {
                            additionalValue = (RequestPayment_FTAdditionalValue) getIntent().getSerializableExtra("additionalValue");
                        }

                    } else if(paymentType.equalsIgnoreCase(MerchantType.Web_merchant.name())){

                        isBankAccLoaded = true;
                        this.paymentType = MerchantType.Web_merchant;
                        merchantBranchLayout.setVisibility(View.GONE);
                        utilityParentLayout.setVisibility(View.GONE);
                        logoImage.setVisibility(View.GONE);
                        favLayout.setVisibility(View.GONE);
                        instrumentRef = getIntent().getStringExtra("instrumentRef");


                        amountInput.setEnabled(false);

                        setupActionBar(getResources().
                                getString(R.string.title_activity_act_merchant_payment), R.drawable.back, true, 0, false);

                        paymentTitle = getResources().getString(R.string.title_activity_act_merchant_payment);

                    }else if(paymentType.equalsIgnoreCase(MerchantType.Bill_Split.name())){
                        this.paymentType = MerchantType.Bill_Split;

                        instrumentRef = getIntent().getStringExtra("instrumentRef");
                        amountInput.setEnabled(false);

                        setupActionBar(getResources().
                                getString(R.string.bill_split), R.drawable.back, true, 0, false);

                        paymentTitle = getResources().getString(R.string.bill_split);

                        // A bill split pays the bill's creator; the bill arrives as the
                        // "split_bill" extra.
                        billDetail = (BillDetail) getIntent().getSerializableExtra("split_bill");
                        upid = billDetail.getCreator().getUpId();
                        isBankAccLoaded = true;
                        favLayout.setVisibility(View.GONE);
                        merchantBranchLayout.setVisibility(View.GONE);
                        utilityParentLayout.setVisibility(View.GONE);
                        logoImage.setVisibility(View.GONE);

                    }else if(paymentType.equalsIgnoreCase(MerchantType.Loan_against_FD_repayment.name())){
                        this.paymentType = MerchantType.Loan_against_FD_repayment;
                        merchantBranchLayout.setVisibility(View.GONE);
                        utilityParentLayout.setVisibility(View.VISIBLE);
                        logoImage.setVisibility(View.GONE);
                        favLayout.setVisibility(View.GONE);

                        paymentTitle =  getString(R.string.loan_payment);

                        setupActionBar(getResources().
                                getString(R.string.loan_payment), R.drawable.back, true, 0, false);

                        merchantImage.setImageDrawable(getDrawable(R.drawable.lolccambodia));
                        utilityLayout.setHint(getString(R.string.loan_acc_no));
                        accountInput.setText(getIntent().getStringExtra("credit_acc"));
                        accountInput.setEnabled(false);

                    } else if(paymentType.equalsIgnoreCase(MerchantType.Gift.name())){
                        isBankAccLoaded = true;
                        logoImage.setVisibility(View.GONE);
                        merchantBranchLayout.setVisibility(View.GONE);
                        utilityParentLayout.setVisibility(View.GONE);

                        this.paymentType = MerchantType.Gift;

                        amountInput.setEnabled(false);

                        logoImage.setVisibility(View.GONE);

                        khrButton.setEnabled(false);
                        thbButton.setEnabled(false);
                        usdButton.setEnabled(false);

                        giftHelper = new GiftRecipientHeader(app, this, giftLayout, getIntent().getExtras());

                        setupActionBar(getResources().getString(R.string.gift), R.drawable.back, true, 0, false);

                        paymentTitle = getResources().getString(R.string.gift);

                        // A gift to an iPay customer pays the voucher's payee upid; otherwise upid
                        // stays unset and the mobile path is used.
                        if(giftHelper.isIpayCustomer){
                            upid = giftHelper.giftVoucher.getPayeeUpid();
                        }
                    }

                    // An empty logo falls back to the split or profile image; a non-empty one is
                    // loaded into merchantImage.
                    if(getIntent().hasExtra("logo")){
                        logoUrl = getIntent().getStringExtra("logo");
                        if((logoUrl ==null) || logoUrl.isEmpty()){
                            if(this.paymentType.equals(MerchantType.Bill_Split)){
                                merchantImage.setImageDrawable(getDrawable(R.drawable.split));
                            }else{
                                merchantImage.setImageDrawable(getDrawable(R.drawable.profile));
                            }

                        }else{
                            ImageLoader.getInstance(this).load(logoUrl).into(merchantImage);
                        }
                    }

                    // Currency buttons are set up after the type branches so Bill24 and gift locks
                    // are already in place.
                    initCurrencyButtons();
                    // A preset currency is selected before the amount is written, so limits load
                    // for it.
                    if(getIntent().hasExtra("amount")){
                        String amount = getIntent().getStringExtra("amount");
                        String currencyType = getIntent().getStringExtra("currencyType");
                        if( currencyType != null && !currencyType.isEmpty()) {
                            selectCurrency(currencyType);
                        }
                        // A zero amount leaves the field untouched. With hasRefeId only the part
                        // before the decimal point is kept. Bill24 and solid-waste amounts are not
                        // written, since they come from the bill.
                        if( Double.parseDouble(amount) != 0) {
                            String amountVal = AmountFormatter.format(amount);
                            if(hasRefeId){
                                amountInput.setText(amountVal.split("\\.")[0]);
                                amountInput.setEnabled(true);
                            } else if(!feeEnabled && !customerRequired){
                                amountInput.setText(amountVal);
                            }
                            // After a non-zero preset, the amount stays editable only when
                            // confirmed is set, even for the integer-only case enabled just above.
                            amountInput.setEnabled(confirmed);
                        }
                    }

                    benefName = getIntent().getStringExtra("name");
                    payeeNameView.setText(benefName);

                    // With the outstanding lookup on, the screen never runs as confirmed, so
                    // payments use the fee-check path instead of the confirmed URL.
                    if(additionalApiFlag) confirmed = false;

                }else{
                    String title = getString(R.string.error);
                    String message = getString(R.string.no_verified_accounts);
                    showErrorIfSessionActive(title, message, DialogType.ERROR, 2, getString(R.string.close));
                }
            }else{
                // A try-me user gets the registration prompt (code 7) instead of the add-accounts
                // warning (code 3).
                if(app.getUserSession().getUserType() != app.getUserSession().getTryMeUserType()) {
                    String title = getString(R.string.warning);
                    String message = getString(R.string.no_associated_accounts);
                    String positive = getString(R.string.add);
                    showErrorIfSessionActive(title, message, DialogType.WARNING, 3, positive);
                }else{
                    String title = getString(R.string.register_popup_title);
                    String message = getString(R.string.try_me_register_popup);
                    String positive = getString(R.string.close);
                    showErrorIfSessionActive(title, message, DialogType.INFO, 7, positive);
                }
            }
        }

        // Runs on every path, including the dialog-only ones; remarkInput is null-checked inside.
        setupViews();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String stringExtra = null;

        // Resolution order: an explicit transaction-type extra, then "bakong" or "TELCO" provider
        // codes, then FUND_TRANSFER. valueOf throws for a name TransactionType does not define.
        if (intent.hasExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE")) {
            stringExtra = intent.getStringExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE");
        } else if (intent.hasExtra("utilityProviderCode")) {
            String providerCode = intent.getStringExtra("utilityProviderCode");
            if ("bakong".equalsIgnoreCase(providerCode)) {
                stringExtra = TransactionType.BAKONG_TOPUP.getName();
            } else if ("TELCO".equalsIgnoreCase(providerCode)) {
                stringExtra = TransactionType.TELCO.getName();
            }
        }

        if (stringExtra == null) {
            stringExtra = TransactionType.FUND_TRANSFER.getName();
        }
        transactionType = TransactionType.valueOf(stringExtra);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showPaymentSummary(Context context, int requestCode) {

        // 345 means a Bakong-validated account: the account, amount and currency go to
        // validateBakongAccount, which opens the summary itself.
        if (requestCode == 345) {

            String accountNumber = accountInput.getText().toString();
            String amount = AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", ""));
            String currency = currencyType.name();

            validateBakongAccount(accountNumber, amount, currency);
            return;
        }

        // Bank-account fund transfers, checked by the payee_type extra, first validate the
        // beneficiary on the "BAKONG" network with the selected bank's code and open the summary
        // from that callback.
        if (getIntent().getStringExtra("payee_type").equalsIgnoreCase(MerchantType.Fund_transfer.name()) && !fundTransferMode) {
            Bank selectedBank = banks.get(bankSpinner.getSelectedItemPosition());
            String accountNo = accountNumberField.getText().toString();
            String enteredBankCode = "BAKONG";
            String bankCodeToCompare = selectedBank.getCode();

            resolveAccountAndValidate(accountNo, enteredBankCode, bankCodeToCompare, selectedBank.getId());

            return;
        }
        PaymentSummary summary = new PaymentSummary();
        summary.setLogo(logoUrl);
        summary.setPaymentTitle(paymentTitle);

        int index = 0;
        // With a single account it is used directly; otherwise the payer is set only when the spinner's nickname matches
        boolean found = associatedAccounts.size() == 1;
        if (!found) {
            String selectedNickname = accountSpinner.getSelectedItem().toString();
            for (int i = 0; i < associatedAccounts.size(); i++) {
                if (selectedNickname.equals(associatedAccounts.get(i).getNickname())) {
                    index = i;
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            summary.setPayerBank(associatedAccounts.get(index).getBank());
            summary.setPayerBankAcc(associatedAccounts.get(index).getAccountNo());
            summary.setPayerBankAccName(associatedAccounts.get(index).getNickname());
        }

        summary.setPaymentType(paymentType.name());

        if (paymentType == MerchantType.Fund_transfer) {
            if (fundTransferMode) {
                // When the form still has the placeholder name "Send to", the picked contact's
                // name is used instead.
                String payeeName = accountSettings.payeeName;
                if (payeeName.equals("Send to"))
                    payeeName = contactName;
                summary.setPayeeName(payeeName);
                summary.setPayeeAccNo(accountSettings.mobileNoInput.getText().toString());

            } else {

                summary.setPayeeName(bankSpinner.getSelectedItem().toString());

            }

            // This runs for both fund-transfer branches, so the payee number set from
            // mobileNoInput in send_anyone mode is replaced here by accountNumberField, or by
            // altAccountInput in mobile mode.
            EditText edt = accountNumberField;
            if (rftEnabled || bakongEnabled) {
                if (bakongRadio.isChecked()) edt = altAccountInput;
            }

            summary.setPayeeAccNo(edt.getText().toString());


        } else if (paymentType == MerchantType.Utility_merchant || paymentType == MerchantType.Loan_against_FD_repayment) {
            summary.setPayeeName(payeeNameView.getText().toString());
            EditText edt = accountInput;
            summary.setPayeeAccNo(edt.getText().toString());

        } else {
            summary.setPayeeName(payeeNameView.getText().toString());
            summary.setPayeeAccNo("");
        }


        summary.setCurrencyType(currencyType.name());

        summary.setAmount(AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")));


        // The fee line needs feeAmount already set by the fee check or the selected bill.
        if (feeEnabled || customerRequired) {
            summary.setShouldShowFee(true);
            summary.setFeeAmount(AmountTextWatcher.stripCommas(feeAmount.replace(",", "")));
        }

        Intent i = new Intent(context, ActPaymentSummary.class);
        i.putExtra("summary", summary);
        startActivityForResult(i, 1032);

    }

    public void showFtTimePopup(FtExternalTImeChek ftExternalTImeChek, FundTransferPaymentRequest request) {
        // Tells the user a FAST transfer is outside the allowed hours shown. Yes marks the request
        // to proceed with caution and submits it; No re-enables submit.
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.ft_time_popup);
        TextView tvMsg = dialog.findViewById(R.id.tvMsg);
        Button noBtn = dialog.findViewById(R.id.btnNo);
        Button yesBtn = dialog.findViewById(R.id.btnYes);

        String msgSpl = getString(R.string.ft_time_pass_msg1) + " " + ftExternalTImeChek.getFromHour() + " - " + ftExternalTImeChek.getToHour() + ". " + getString(R.string.ft_time_pass_msg2);

        tvMsg.setText(msgSpl);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                request.setIsProceedWithCaution("Y");
                submitSecureRequest(request);
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                submitButton.setEnabled(true);
            }
        });
        dialog.show();
    }

    public void showRepaymentTimePopup(FtExternalTImeChek ftExternalTImeChek, RePaymentRequest request) {
        // Same popup for a repayment; Yes submits the repayment with the proceed-with-caution
        // flag.
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.ft_time_popup);
        TextView tvMsg = dialog.findViewById(R.id.tvMsg);
        Button noBtn = dialog.findViewById(R.id.btnNo);
        Button yesBtn = dialog.findViewById(R.id.btnYes);

        String msgSpl = getString(R.string.ft_time_pass_msg1) + " " + ftExternalTImeChek.getFromHour() + " - " + ftExternalTImeChek.getToHour() + ". " + getString(R.string.ft_time_pass_msg2);

        tvMsg.setText(msgSpl);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                request.setIsProceedWithCaution("Y");
                submitSecureRequest(request);
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                submitButton.setEnabled(true);
            }
        });
        dialog.show();
    }

    public void checkFavouriteAndBill(final PaymentResponse paymentResponse) {
        // Scheduled and external-channel payments skip the server check and open the success popup
        // with both flags set.
        if (isScheduled || isDirty) {
            openSuccessPopup("Y", "Y", AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")), paymentResponse);
            return;
        }
        String favAndBillCheckUrl = ApiClient.getSession().getFavAndBillCheckUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        String favType = null;
        IsFavAndBillRequest isFavAndBillRequest = new IsFavAndBillRequest();
        // Builds the favourite and bill check for the current payee. Types other than normal,
        // utility and fund transfer send the request with no check set and no favourite type.
        if (paymentType == MerchantType.Normal_merchant) {
            MerchanFavRequest checkMerchanFavRequest = new MerchanFavRequest();
            checkMerchanFavRequest.setMerchantUpid(upid);
            isFavAndBillRequest.setCheckMerchanFavRequest(checkMerchanFavRequest);
            favType = "MERCHANTS";
            isFavAndBillRequest.setFavType(favType);
        } else if (paymentType == MerchantType.Utility_merchant) {
            UtilityFavReq checkUtilityFavRequest = new UtilityFavReq();
            checkUtilityFavRequest.setUtilityMerchantId(utilityMerchantId);
            checkUtilityFavRequest.setUtilityAccountNo(accountInput.getText().toString());
            isFavAndBillRequest.setCheckUtilityFavRequest(checkUtilityFavRequest);
            favType = "UTILITY_MERCHANTS";
            isFavAndBillRequest.setFavType(favType);
        } else if (paymentType == MerchantType.Fund_transfer) {
            FTFavRequest checkFTFavRequest = new FTFavRequest();
            checkFTFavRequest.setBankId(bankId);
            // The payee is given the same way as when saving a favourite: RFT mobiles normalised,
            // Bakong mobiles as typed, account numbers otherwise.
            if (rftEnabled || bakongEnabled) {
                if (bakongRadio.isChecked()) {
                    String mobileNo = altAccountInput.getText().toString();
                    if (rftEnabled) {
                        mobileNo = formatPhone(mobileNo);
                    }
                    checkFTFavRequest.setPayeeMobile(mobileNo);
                } else {
                    checkFTFavRequest.setBankAccountNo(accountNumberField.getText().toString());
                }
            } else {
                checkFTFavRequest.setBankAccountNo(accountNumberField.getText().toString());
            }
            isFavAndBillRequest.setCheckFTFavRequest(checkFTFavRequest);
            favType = "FUND_TRANSFER";
            isFavAndBillRequest.setFavType(favType);
        }
        ApiClient.getService(this).checkFavAndBill(isFavAndBillRequest, favAndBillCheckUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseText, int statusCode) {
                if (statusCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject responseObject = jsonMapper.fromJson(responseText, IpayResponseObject.class);
                    try {
                        IsFavAndBillResponse isFavAndBillResponse = jsonMapper.fromJsonTree(responseObject.getResponseObject(), IsFavAndBillResponse.class);
                        String favEnabled = null;
                        // "Y" or "NA", or a favourite start, sets the favourite flag; any other
                        // value leaves it null so the popup omits it. The bill flag follows the
                        // same rule without feesLoaded.
                        if (isFavAndBillResponse.getIsCustomerFavouriteExists().equals("Y") || isFavAndBillResponse.getIsCustomerFavouriteExists().equals("NA") || feesLoaded)
                            favEnabled = "Y";

                        String billEnabled = null;
                        if (isFavAndBillResponse.getIsBillpresentmentExists().equals("Y") || isFavAndBillResponse.getIsBillpresentmentExists().equals("NA"))
                            billEnabled = "Y";
                        openSuccessPopup(favEnabled, billEnabled, AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")), paymentResponse);
                    } catch (Exception e) {
                        // Parse failures and non-200 replies open the popup with both flags set.
                        openSuccessPopup("Y", "Y", AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")), paymentResponse);
                    }
                } else {
                    openSuccessPopup("Y", "Y", AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")), paymentResponse);
                }
            }
        }, RequestPriority.NORMAL);
    }


    public boolean validateInput() {
        // Submit is disabled first and re-enabled only when an error is found, so a valid form
        // leaves it off while the request runs. Returns true when the form is valid.
        submitButton.setEnabled(false);
        try {

            amountInput.setError(null);
            remarkInput.setError(null);
            String enteredAmount = amountInput.getText().toString().replace(",", "");


            // The per-type checks return true when they found an error
            boolean hasErrors = paymentType == MerchantType.Utility_merchant ? validateAccountInput() : (paymentType == MerchantType.Fund_transfer ? validateInputs() : false);

            // The amount and currency checks run only when the per-type checks passed; an empty
            // amount is reported before the currency.
            if (!hasErrors && TextUtils.isEmpty(enteredAmount)) {

                amountInput.setError(getString(R.string.amount1_required));
                amountInput.requestFocus();
                hasErrors = true;

            } else if (!hasErrors) {
                if (currencyType == null) {

                    showError(getString(R.string.error), getString(R.string.please_select_currency), DialogType.ERROR, getString(R.string.close));

                    hasErrors = true;

                } else if (validateAmountRange(currencyType, Double.parseDouble(enteredAmount))) {
                    hasErrors = true;
                }
            }

            // The default-account and remark checks always run, so several errors can show at
            // once.
            if (ApiClient.getSession().getDefaultAccount() == null) {
                showErrorIfSessionActive(getString(R.string.error), getString(R.string.no_default_account), DialogType.ERROR, 1, getString(R.string.close));
                hasErrors = true;
            }


            if (remarkInput.getText().toString().trim().isEmpty()) {
                Toast.makeText(ActPaymentCommon.this, getString(R.string.purpose_required), Toast.LENGTH_LONG).show();
                remarkInput.setError(getString(R.string.purpose_required));
                hasErrors = true;
            }


            if (hasErrors) {
                submitButton.setEnabled(true);
            }
            return !hasErrors;
        } catch (NumberFormatException e) {
            // Amount text that is not a number, such as "12.3.4", lands here and is reported as an
            // invalid amount.
            submitButton.setEnabled(true);
            amountInput.setError(getString(R.string.invalid_amount));
            amountInput.requestFocus();
            return false;
        }
    }
}
