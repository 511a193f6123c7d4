package kh.ipay.mobile.ui.merchant;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.merchant.MerchantType;
import app.payment.FundTransferForm;
import app.payment.GiftRecipientHeader;
import permission.PermissionChecker;
import app.util.AmountFormatter;
import app.widget.AmountTextWatcher;
import api.ImageLoader;
import dialog.DialogType;
import java.util.ArrayList;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.bill_split.BillDetail;
import kh.ipay.mobile.models.notification.RequestPayment_FTAdditionalValue;
import kh.ipay.mobile.models.notification.SchedulePaymentNotification;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.share.ActSelectContact;

/**
 * Payment screen shared by several payee types, chosen by the "payee_type" extra. It sets up one
 * layout and shows the sections each type needs. Fields are left package-visible or protected for
 * use by subclasses and helpers.
 */
public class ActPaymentCommon extends ActCommon {

    protected FundTransferForm accountSettings;

    protected GiftRecipientHeader giftHelper;

    protected CurrencyTypes currencyType;

    Button submitButton, usdButton, khrButton, thbButton, banhjiCloseButton;

    ArrayList<Bank> banks;

    TextInputLayout amountLayout, utilityLayout;

    EditText amountInput, remarkInput, accountInput, accountNumberField, altAccountInput,
            accountInput2, editPayerMobile;

    TextView payeeNameView, nicknameView, avblBalanceView, maxPerTransactionText, outstandingView;

    Button editButton, bakongButton, fastButton, firstOptionButton;

    private ImageView merchantImage;

    ImageView statusIcon, logoImage, bakongIcon, accountIcon, checkIcon, pendingIcon;

    RelativeLayout layoutFavorite, fundTransferLayout, giftLayout, banhjiLayout;

    Spinner accountSpinner, bankSpinner, merchantBranchSpinner;

    private LinearLayout balanceLayout;

    LinearLayout currencyLayout, merchantBranchLayout, utilityParentLayout,
            cusAccountsLayout, favLabelLayout, mobileNoLayout, benefAcNoLayout, payerMobileLayout, externalBankLayout;

    RadioButton accountRadio, bakongRadio;

    private String paymentTitle, defaultAccountNumber;

    String benefName, upid, transferType, logoUrl, prefilledAccount;

    private int errorCode;

    private boolean additionalApiFlag;

    Boolean accountsLoaded, isBankAccLoaded;

    public MerchantType paymentType;

    BillDetail billDetail;

    RequestPayment_FTAdditionalValue additionalValue;

    int merchantId, branchId, favId, benefId, bankId, utilityMerchantId;

    private SchedulePaymentNotification scheduleNotification;

    private String instrumentRef;

    private boolean fundTransferMode;

    String accountNumber, accountNumberAlt;

    private String payeeAccToken;

    private boolean isScheduled;

    boolean bakongEnabled, fastEnabled, rftEnabled, feeEnabled, customerRequired,
            firstOptionSelected, mobileMode, accountMode, fromNfc, confirmed;

    private boolean feesLoaded, hasRefeId;

    private String emvData, accFormat, utilMerchCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_merchant_payment);
        // The launch intent is handled through onNewIntent before any extras are read below.
        onNewIntent(getIntent());
        // A first action bar is set before the session checks, so the error dialog screens also
        // have one. Later calls replace it.
        setupActionBar(getResources().getString(R.string.title_activity_act_merchant_payment), R.drawable.titlepay, false, R.drawable.close, false);

        // In each error branch none of the views are looked up, so these fields stay null when
        // setupViews runs at the end.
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

                    // The watcher is attached before any amount is prefilled later in this method,
                    // so those setText calls also pass through it.
                    amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));

                    loadAssociatedAccounts();

                    Bundle bundle = getIntent().getExtras();

                    String title;

                    int icon, icon1;

                    boolean icon2;

                    // A "history" extra opens the screen as confirmed: fields are prefilled and
                    // locked in the fund-transfer branch.
                    if(getIntent().hasExtra("history")) confirmed = true;

                    // getExtras() is used without a null check, so this screen must always be
                    // started with extras.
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

                    // This generic bar is replaced in most branches. An NFC launch gets the close
                    // icon and the flag set to true.
                    setupActionBar(title, icon, true, icon1, icon2);

                    // This local String shadows the paymentType field, so every branch assigns the
                    // field through this.paymentType. A missing "payee_type" extra makes the first
                    // comparison throw. A value that matches no branch leaves the field null.
                    String paymentType = getIntent().getStringExtra("payee_type");

                    // A merchant found by search is then handled as a normal merchant with branch
                    // selection.
                    if(paymentType.equalsIgnoreCase(MerchantType.Search_merchant.name())){

                        this.paymentType = MerchantType.Normal_merchant;

                        utilityParentLayout.setVisibility(View.GONE);

                        logoImage.setVisibility(View.GONE);

                        merchantId = getIntent().getIntExtra("id", 0);
                        branchId = getIntent().getIntExtra("branch_id", 0);

                        loadBranches();

                        paymentTitle = getResources().getString(R.string.title_activity_act_merchant_payment);

                    }else if(paymentType.equalsIgnoreCase(MerchantType.Utility_merchant.name())){

                        // isBankAccLoaded is a Boolean and is set only in some branches. In the
                        // search-merchant, fund-transfer and loan branches it stays null, so
                        // unboxing it there throws.
                        isBankAccLoaded = true;
                        this.paymentType = MerchantType.Utility_merchant;

                        utilityParentLayout.setVisibility(View.VISIBLE);

                        loadUtilityProviderLogo();

                        utilityMerchantId = bundle.getInt("utility_merchant_id", 0);

                        String labelText = bundle.getString("label_text");

                        utilMerchCode = bundle.getString("utilMerchCode");

                        String providerCode = bundle.getString("utilProviderCode");

                        String rfCode = "METF";

                        // Only the "METF" merchant code has a reference id. The constant is on the
                        // left, so a null code gives false.
                        hasRefeId = rfCode.equals(utilMerchCode);

                        // These four Bill24 provider codes enable fees. Any other code, including
                        // null, leaves feeEnabled false.
                        if("BILL24_GENERAL_KHR".equals(providerCode) ||
                                "BILL24_GENERAL_USD".equals(providerCode) ||
                                "BILL24_UTILITY_KHR".equals(providerCode) ||
                                "BILL24_UTILITY_USD".equals(providerCode)) {
                            feeEnabled = true;
                        }

                        String solidCode = "solidWaste";

                        customerRequired = solidCode.equals(providerCode);

                        String y = "Y";

                        // The additional-lookup mode is on only for an exact "Y". Case matters
                        // here.
                        additionalApiFlag = y.equals(bundle.getString("additionalApi"));

                        if(hasRefeId) amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);

                        // For fee and solid-waste providers, the amount and the outstanding view
                        // are disabled and greyed out. Nothing in this method re-enables them.
                        if(feeEnabled || customerRequired){
                            amountInput.setEnabled(false);
                            outstandingView.setEnabled(false);
                            outstandingView.setTextColor(getResources().getColor(R.color.tab_header_dark_grey));
                        }

                        // A null label makes contains throw, which falls back to "Account No *".
                        // The asterisk is appended only once: "Meter No" becomes "Meter No *", and
                        // "Meter No *" is left as it is.
                        try{
                            if(!labelText.contains("*")) labelText = bundle.getString("label_text") + " *";
                        }catch (Exception e){
                            labelText = "Account No *";
                        }

                        // A prefilled utility account is locked only for providers without fees or
                        // a required customer. Those providers always get an editable, empty field
                        // with the label hint.
                        if(getIntent().hasExtra("util_ac_no") && !feeEnabled && !customerRequired){
                            String caNo = bundle.getString("util_ac_no");
                            accountInput.setText(caNo);
                            accountInput.setEnabled(false);
                        }else{
                            accountInput.setEnabled(true);
                            utilityLayout.setHint(labelText);
                        }

                        String isFavourite = "isFavourite";
                        if(getIntent().hasExtra(isFavourite) && getIntent().getBooleanExtra(isFavourite, false)) {
                            String favNickName = getIntent().getStringExtra("favNickName");
                            favId = getIntent().getIntExtra("favId", 0);
                            // Favourites mark fees as already loaded.
                            feesLoaded = true;
                            showFavouriteNickname(favNickName);
                        }

                        if(getIntent().hasExtra("pkg_amount")) {
                            String pkgAmount = getIntent().getStringExtra("pkg_amount");
                            amountInput.setText(pkgAmount);
                            amountInput.setEnabled(false);
                        }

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
                                    // Only the length is checked: when an edit leaves fewer
                                    // characters than the prefix, the prefix is put back and the
                                    // cursor moved to its end. With a prefix of "0123", deleting
                                    // down to "012" restores "0123". Calling setText here fires
                                    // this watcher again, but the text is then exactly as long as
                                    // the prefix, so it does not loop.
                                    if(s.length() < accFormat.length()){
                                        accountInput.setText(accFormat);
                                        accountInput.setSelection(accFormat.length());
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) { }
                            });
                        }

                        if(additionalApiFlag) {
                            accountInput.setEnabled(true);
                            // When an account prefix is set, clearing the field fires the prefix
                            // watcher. The watcher puts the prefix back, so the field ends up
                            // holding the prefix rather than being empty.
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

                                    // Tapping the outstanding view toggles the panel. Data is
                                    // loaded only when the panel opens and an account number has
                                    // been entered.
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
                                    // The outstanding lookup runs when the account field loses
                                    // focus with text in it. The Bill24 variant needs both a fee
                                    // or customer provider and a selected currency; otherwise the
                                    // Banhji lookup is used.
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
                                        // A single typed character that is not a letter or space
                                        // becomes an empty string, so it is rejected. Typing "5"
                                        // gives subSequence(0, 0).
                                        if (source.length() == 0) {
                                            return source;
                                        }
                                        String toCheck = source.toString();
                                        String translations = "^[\\p{L}\\p{Zs}]+$";
                                        boolean value = toCheck.matches(translations);
                                        if (!value) {
                                            return source.subSequence(start, end - 1);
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

                        // Same letters-and-spaces rule as the utility branch, applied to the
                        // beneficiary name.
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
                                            return source.subSequence(start, end - 1);
                                        }
                                        return source;
                                    }
                                }
                        });

                        accountNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                // The bank is picked by the spinner position, so the spinner items
                                // must stay in the same order as the banks list. If banks is still
                                // null or the index is out of range, the exception is caught and
                                // the fields keep their current state.
                                if(!hasFocus){
                                    try {
                                        Bank bank = banks.get(bankSpinner.getSelectedItemPosition());
                                        if(accountNumberField.getText().toString().matches(bank.getAccountRegexPattern())) {
                                            // Order of checks: a bank-side validation flag calls
                                            // verifyAccount. Otherwise an RFT- or Bakong-enabled
                                            // bank is checked over that network, with RFT taken
                                            // first when rftEnabled is set. Any other bank is
                                            // accepted locally and the pay button is enabled.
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

                        firstOptionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // accountMode must be set before the radio is checked. The radio
                                // listener then sees it already true and does not call
                                // onTransferChannelChanged a second time.
                                accountMode = true;
                                accountRadio.setChecked(true);
                                bakongRadio.setChecked(false);

                                showPaymentStep(false);

                                onTransferChannelChanged();
                            }
                        });

                        fastButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                selectFastOption(false);
                                onTransferChannelChanged();

                            }
                        });

                        bakongButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same order as the first option button: set the flag first, then
                                // check the radio, so the channel is refreshed only once, below.
                                accountMode = true;
                                accountRadio.setChecked(true);
                                bakongRadio.setChecked(false);

                                selectBakongOption(false);
                                onTransferChannelChanged();

                            }
                        });

                        accountRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                                if(accountRadio.isChecked()){

                                    // Remembers accountMode before overwriting it. The RFT and
                                    // Bakong buttons set accountMode to true before checking this
                                    // radio, so the channel refresh runs once in the button
                                    // handler and is skipped here.
                                    boolean cached = accountMode;
                                    mobileMode = false;
                                    accountMode = true;

                                    mobileNoLayout.setVisibility(View.GONE);
                                    benefAcNoLayout.setVisibility(View.VISIBLE);

                                    accountNumber = null;
                                    accountNumberAlt = null;

                                    if(!cached) onTransferChannelChanged();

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

                                    // Marks the mobile-number route with "Y", in accountNumber
                                    // when RFT is enabled and in accountNumberAlt when only Bakong
                                    // is. RFT wins when both are enabled. Checking the account
                                    // radio resets both to null.
                                    if(rftEnabled){
                                        accountNumber = "Y";
                                    }else if(bakongEnabled){
                                        accountNumberAlt = "Y";
                                    }

                                    onTransferChannelChanged();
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

                        // "N" means the payee is reached by mobile number, which becomes the
                        // default number. Any other value selects the first option.
                        if(getIntent().hasExtra("isBankAccountBased")){
                            if(getIntent().getStringExtra("isBankAccountBased").equalsIgnoreCase("N")){
                                firstOptionSelected = false;
                                defaultAccountNumber = getIntent().getStringExtra("payeeMobile");
                            }else{
                                firstOptionSelected = true;
                            }
                        }


                        String isFavourite = "isFavourite";
                        if(getIntent().hasExtra(isFavourite) && getIntent().getBooleanExtra(isFavourite, false)) {
                            accountNumberField.setText(getIntent().getStringExtra("benefAccountNo"));
                            accountInput2.setText(getIntent().getStringExtra("name"));
                            accountNumberField.setEnabled(false);
                            bankId = getIntent().getIntExtra("benefBankId", 0);
                            favId = getIntent().getIntExtra("favId", 0);
                            benefId = getIntent().getIntExtra("benefId", 0);
                            // For a favourite, the three channel extras must be present; a missing
                            // one makes equalsIgnoreCase throw on null.
                            fastEnabled = getIntent().getStringExtra("isFastEnabled").equalsIgnoreCase("Y");
                            rftEnabled = getIntent().getStringExtra("isRftEnabled").equalsIgnoreCase("Y");
                            bakongEnabled = getIntent().getStringExtra("isBakongEnabled").equalsIgnoreCase("Y");
                            transferType = getIntent().getStringExtra("txnChannel");
                            prefilledAccount = getIntent().getStringExtra("unCensoredBeneficiaryAccountNo");
                            feesLoaded = true;
                            updateTransferOptions();
                            showFavouriteNickname(getIntent().getStringExtra("favNickName"));
                            // A favourite that is not bank-account based cannot switch to the fast
                            // or first option.
                            if(!firstOptionSelected) {
                                fastButton.setEnabled(false);
                                firstOptionButton.setEnabled(false);
                            }
                        }else if(getIntent().hasExtra("send_anyone")){
                            // The send-anyone transfer hides THB. The contacts permission dialog
                            // uses request code 1048, and the contact picker returns with 1049.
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

                        if(confirmed) {
                            String benefAcNo = bundle.getString("benefAccountNo");
                            accountNumberField.setText(benefAcNo);
                            accountNumberField.setEnabled(false);

                            String benefName = bundle.getString("name");
                            accountInput2.setText(benefName);
                            accountInput2.setEnabled(false);

                            transferType = getIntent().getStringExtra("txnChannel");

                            Bank bank = (Bank) bundle.getSerializable("payee");

                            // These flags use case-sensitive equals and only turn channels on,
                            // never off. Flags already set from a favourite stay set.
                            if(bank.getIsRftEnabled().equals("Y")) rftEnabled = true;
                            if(bank.getIsFastEnabled().equals("Y")) fastEnabled = true;
                            if(bank.getIsBakongEnabled().equals("Y")) bakongEnabled = true;

                            updateTransferOptions();

                            // A confirmed transfer shows only the payee bank, as a one-item list,
                            // and the spinner cannot be clicked.
                            ArrayList<Bank> banks = new ArrayList<>();
                            banks.add(bank);
                            bankSpinner.setClickable(false);
                            setBeneficiaryBanks(banks);
                        }

                        merchantBranchLayout.setVisibility(View.GONE);

                        utilityParentLayout.setVisibility(View.GONE);

                        setupActionBar(getResources().getString(R.string.fund_transfer), R.drawable.back, true, 0, false);

                        paymentTitle = getResources().getString(R.string.fund_transfer);

                        // A scheduled transfer locks the account, name and bank fields to the
                        // schedule, and loads only that bank. Otherwise the full bank list is
                        // loaded.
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


                        if(getIntent().hasExtra("emvString")){
                            emvData = getIntent().getStringExtra("emvString");
                            // An EMV string equal to the instrument reference, ignoring case, is
                            // dropped as null.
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

                        // Only the "EC" type switches to the customer-payment title. Other values
                        // keep the action bar set before this branch. A missing "txn_type" extra
                        // throws.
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
                            showFavouriteNickname(favNickName);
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

                        billDetail = (BillDetail) getIntent().getSerializableExtra("split_bill");
                        // The payee of a split bill is the bill's creator.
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

                        // Gift amount and currency come from the gift, so the amount and all
                        // currency buttons are disabled.
                        khrButton.setEnabled(false);
                        thbButton.setEnabled(false);
                        usdButton.setEnabled(false);

                        giftHelper = new GiftRecipientHeader(app, this, giftLayout, getIntent().getExtras());

                        setupActionBar(getResources().getString(R.string.gift), R.drawable.back, true, 0, false);

                        paymentTitle = getResources().getString(R.string.gift);

                        // Only a gift to an iPay customer has a payee UPID; otherwise upid stays
                        // null.
                        if(giftHelper.isIpayCustomer){
                            upid = giftHelper.giftVoucher.getPayeeUpid();
                        }
                    }

                    if(getIntent().hasExtra("logo")){
                        logoUrl = getIntent().getStringExtra("logo");
                        if((logoUrl ==null) || logoUrl.isEmpty()){
                            // An empty logo URL gets a placeholder: the split icon for bill split,
                            // the profile icon for others. With no "logo" extra, the image set by
                            // the branch stays. Here this.paymentType must be non-null.
                            if(this.paymentType.equals(MerchantType.Bill_Split)){
                                merchantImage.setImageDrawable(PermissionChecker.getDrawable(this, R.drawable.split));
                            }else{
                                merchantImage.setImageDrawable(PermissionChecker.getDrawable(this, R.drawable.profile));
                            }

                        }else{
                            ImageLoader.getInstance(this).load(logoUrl).into(merchantImage);
                        }
                    }

                    // Currency buttons are set up before a currency from the intent is selected.
                    // The local currencyType shadows the field.
                    initCurrencyButtons();
                    if(getIntent().hasExtra("amount")){
                        String amount = getIntent().getStringExtra("amount");
                        String currencyType = getIntent().getStringExtra("currencyType");
                        if( currencyType != null && !currencyType.isEmpty()) {
                            selectCurrency(currencyType);
                        }
                        // parseDouble throws on a null or non-numeric "amount" extra. An amount of
                        // "0" or "0.00" leaves the amount field untouched.
                        if( Double.parseDouble(amount) != 0) {
                            String amountVal = AmountFormatter.format(amount);
                            if(hasRefeId){
                                // Reference-id merchants take whole numbers only, matching the
                                // number-only input type set earlier. If the formatted amount is
                                // "12.50", only "12" is kept.
                                amountInput.setText(amountVal.split("\\.")[0]);
                                amountInput.setEnabled(true);
                            } else if(!feeEnabled && !customerRequired){
                                amountInput.setText(amountVal);
                            }
                            // The final enabled state of the amount field follows confirmed,
                            // whatever the branch above set.
                            amountInput.setEnabled(confirmed);
                        }
                    }

                    // A missing "name" extra leaves the payee name empty.
                    benefName = getIntent().getStringExtra("name");
                    payeeNameView.setText(benefName);

                    // confirmed is cleared only after it has decided whether the utility account
                    // field was emptied and whether the prefilled amount stays editable. Clearing
                    // it earlier changes both.
                    if(additionalApiFlag) confirmed = false;

                }else{
                    String title = getString(R.string.error);
                    String message = getString(R.string.no_verified_accounts);
                    showErrorIfSessionActive(title, message, DialogType.ERROR, 2, getString(R.string.close));
                }
            }else{
                // Try-me users get a register prompt (code 7) instead of the add-account warning
                // (code 3).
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

        // Runs on every path, including the not-logged-in and no-account dialogs.
        setupViews();

    }
}
