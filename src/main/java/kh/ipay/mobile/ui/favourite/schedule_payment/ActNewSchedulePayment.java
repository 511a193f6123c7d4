/*
 * Lets a customer set up or change a recurring scheduled payment: either a bill payment to a
 * utility merchant, or a fund transfer to a bank account or mobile number. onCreate binds the
 * views, then initScreen reads the launching intent's extras to choose the mode, prefill an
 * existing schedule and wire the listeners. Choosing a currency, and in transfer mode a bank,
 * leads through requestTransLimits to fetchTransactionLimits, which stores the minimum and maximum
 * amounts the submit checks use. The schedule button runs a chain of checks that stops at the
 * first failure, then posts a new schedule or puts an update; a success dialog then leads back to
 * the favourites screen through onActivityResult. Channel flags, the selected currency, the limits
 * and the picked dates are fields these steps share.
 */
package kh.ipay.mobile.ui.favourite.schedule_payment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.AccountValidation;
import kh.ipay.mobile.models.bank.AccountValidationResponse;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.payment.TransLimitFundTranfer;
import kh.ipay.mobile.models.payment.TransLimitUtility;
import kh.ipay.mobile.models.payment.TransactionLimits;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.serverentity.PaymentResponse;
import kh.ipay.mobile.models.sheduled_payment.PaymentSchedulerRequest;
import kh.ipay.mobile.models.sheduled_payment.ScheduledPayment;
import kh.ipay.mobile.ui.bank.ActAccounts;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.favourite.ActMyFavourites;
import kh.ipay.mobile.ui.share.ActSelectContact;
import kh.ipay.mobile.util.entity.RoundedImageView;

import org.json.JSONArray;

import api.ResponseListener;

import androidx.core.content.ContextCompat;
import device.DeviceInfo;
import dialog.DialogType;
import image.ImageLoader;
import json.JsonMapper;
import app.merchant.MerchantType;
import network.RequestPriority;
import network.ResponseCode;
import app.payment.FundTransferType;
import app.schedule.Frequency;
import app.schedule.ScheduleType;
import app.util.AmountFormatter;
import app.util.DateFormats;
import app.widget.AmountTextWatcher;

/**
 * Screen for one scheduled payment. Members used here without a declaration, such as app,
 * showProgress, showError, showErrorIfSessionActive, isDateInFuture, requestCodeAccounts,
 * loginRequired and logout, are inherited from ActCommon or its supertypes.
 */
public class ActNewSchedulePayment extends ActCommon {

    RelativeLayout fundTransferLayout;
    LinearLayout utilityLayout;
    RoundedImageView merchantImage;
    TextView merchantName;
    TextView transLimitText;
    /**
     * Both limits stay null until fetchTransactionLimits gets a successful reply. The range checks
     * skip a limit that is still null.
     */
    private Double minTransAmount;
    private Double maxTransAmount;
    EditText amountInput, remarkInput, utilityAccInput, benefAccInput, benefNameInput, payerMobileInput, mobileNoInput;
    Button usdButton, khrButton, thbButton, rftButton, fastButton, bakongButton, scheduleButton;
    ImageView contactsButton;
    /**
     * Payment channel flags. Each select...Channel method sets exactly one of the three to true,
     * and the bank listener's branch for banks offering all three channels sets all of them to
     * false, so at most one is true at a time. With none set, no channel is put on a new transfer
     * request.
     */
    boolean rftSelected = false;
    boolean fastSelected = false;
    boolean bakongSelected = false;
    /**
     * Customer UPID read from prefs in initScreen and sent as the payer in both kinds of limit
     * request; requestTransLimits sends no utility request while it is null.
     */
    String payerId;
    RadioButton dailyRadio, weeklyRadio, monthlyRadio, yearlyRadio, accountRadio, mobileRadio;
    TextView startDateText, endDateText;
    /**
     * Epoch milliseconds of the dates last chosen in showDatePicker; 0 means nothing has been
     * picked on this screen yet. Edit mode fills the date text fields from the stored schedule but
     * leaves these at 0, so the pickers then open at their defaults rather than at the stored
     * dates.
     */
    long startDateMillis, endDateMillis;
    /**
     * Set once in initScreen from the payee_type extra; it decides what the schedule button does,
     * which limit request is built and which default logo is shown.
     */
    MerchantType transferType;
    /**
     * Utility merchant id from the utility_merchant_id extra. It is 0 when the extra is absent,
     * and requestTransLimits sends no utility limit request while it is 0.
     */
    int utilityMerchantId = 0;
    /**
     * Stays null until selectCurrency handles a currency button. While it is null, every submit
     * and update path stops with an error dialog and requestTransLimits sends nothing.
     */
    protected CurrencyTypes selectedCurrency = null;
    /**
     * The schedule being edited, taken from the "edit" extra. It is set only in edit mode, where
     * the update checks compare against it and buildUpdateRequest takes its id.
     */
    ScheduledPayment scheduledPayment;
    LinearLayout externalBankLayout;
    ImageView rftIcon, fastIcon, bakongIcon, validationIcon;
    LinearLayout sendToLayout, mobileNoLayout, benefAccLayout, payerMobileLayout;
    Spinner bankSpinner;
    TextInputLayout amountLayout;
    private boolean channelSelected = false;
    /**
     * Banks from loadBankList, in server order. The same list object backs the spinner adapter, so
     * a spinner position indexes it directly. It is not loaded in edit mode.
     */
    ArrayList<Bank> banks;

    /**
     * Looks up every view the screen uses. It needs the layout set by setContentView in onCreate.
     * Each cast must match the widget type the layout gives that id, or a ClassCastException is
     * thrown here.
     */
    private void bindViews() {
        fundTransferLayout = (RelativeLayout) findViewById(R.id.lytFundTransfer);
        utilityLayout = (LinearLayout) findViewById(R.id.lytUtility);
        merchantImage = (RoundedImageView) findViewById(R.id.ivMerchantImage);
        merchantName = (TextView) findViewById(R.id.tvMerchantName);
        transLimitText = (TextView) findViewById(R.id.tvTransLimit);
        amountInput = (EditText) findViewById(R.id.etAmount);
        remarkInput = (EditText) findViewById(R.id.etRemark);
        startDateText = (TextView) findViewById(R.id.tvStartDate);
        endDateText = (TextView) findViewById(R.id.tvEndDate);
        dailyRadio = (RadioButton) findViewById(R.id.rBtnDaily);
        weeklyRadio = (RadioButton) findViewById(R.id.rBtnWeekly);
        monthlyRadio = (RadioButton) findViewById(R.id.rBtnMonthly);
        yearlyRadio = (RadioButton) findViewById(R.id.rBtnYearly);
        scheduleButton = (Button) findViewById(R.id.btnSchedulePayment);
        utilityAccInput = (EditText) findViewById(R.id.etUtilityAccNo);
        benefAccInput = (EditText) findViewById(R.id.etBenefAcNo);
        benefNameInput = (EditText) findViewById(R.id.etBenefName);
        bankSpinner = (Spinner) findViewById(R.id.spnBenefBank);
        externalBankLayout = (LinearLayout) findViewById(R.id.lytExternalBank);
        usdButton = (Button) findViewById(R.id.btnCurUsd);
        khrButton = (Button) findViewById(R.id.btnCurKhr);
        thbButton = (Button) findViewById(R.id.btnCurThb);
        externalBankLayout = (LinearLayout) findViewById(R.id.lytExternalBank);
        fastButton = (Button) findViewById(R.id.btnFast);
        rftButton = (Button) findViewById(R.id.btnRft);
        bakongButton = (Button) findViewById(R.id.btnBakong);
        accountRadio = (RadioButton) findViewById(R.id.rbAccount);
        contactsButton = (ImageView) findViewById(R.id.btnContacts);
        mobileRadio = (RadioButton) findViewById(R.id.rbMobile);
        mobileNoLayout = (LinearLayout) findViewById(R.id.lytMobileNo);
        payerMobileLayout = findViewById(R.id.lytPayerMobile);
        payerMobileInput = findViewById(R.id.etPayerMobile);
        benefAccLayout = (LinearLayout) findViewById(R.id.lytBenefAcNo);
        mobileNoInput = (EditText) findViewById(R.id.etMobileNo);
        rftIcon = (ImageView) findViewById(R.id.ivRft);
        fastIcon = (ImageView) findViewById(R.id.ivFast);
        bakongIcon = (ImageView) findViewById(R.id.ivBakong);
        sendToLayout = (LinearLayout) findViewById(R.id.lytSendTO);
        amountLayout = (TextInputLayout) findViewById(R.id.lytAmount);
        validationIcon = (ImageView) findViewById(R.id.ivValidation);
    }

    /**
     * Picks the screen mode from the intent and wires all listeners. With no linked customer
     * account it only shows a dialog. Otherwise it runs the utility or the fund transfer setup,
     * followed by the shared currency, logo, date and schedule button setup. Extras read here:
     * payee_type, utility_merchant_id, utilMerchCode, name, edit, accFormat, label_text (later),
     * currencies and logo.
     */
    private void initScreen() {
        externalBankLayout.setVisibility(View.GONE);
        amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));
        // Without linked customer accounts none of the form is wired; the else branch at the end
        // explains why in a dialog.
        if (app.getPrefs().hasCustomerAccounts()) {
            payerId = app.getPrefs().getCustomerUpid();
            // The payee_type extra is required. It is matched case-insensitively against the
            // MerchantType names, and a missing extra makes equalsIgnoreCase throw a
            // NullPointerException here.
            if (getIntent().getStringExtra("payee_type").equalsIgnoreCase(MerchantType.Utility_merchant.name())) {
                transferType = MerchantType.Utility_merchant;
                fundTransferLayout.setVisibility(View.GONE);
                utilityLayout.setVisibility(View.VISIBLE);
                // A missing extra gives 0, which keeps requestTransLimits from fetching utility
                // limits.
                utilityMerchantId = getIntent().getIntExtra("utility_merchant_id", 0);
                String utilmercode = getIntent().getStringExtra("utilMerchCode");
                merchantName.setText(getIntent().getStringExtra("name"));
                // For this merchant code the amount field takes plain digits only, because
                // TYPE_CLASS_NUMBER without the decimal flag allows no decimal point.
                if ("METF".equals(utilmercode)) {
                    amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                // Utility edit mode. Fields come from the stored ScheduledPayment and the amount
                // and account number are locked. Only the dates and frequency stay editable, plus
                // the currency where its buttons are enabled, for updateUtilityPayment to compare
                // and send.
                if (getIntent().hasExtra("edit")) {
                    scheduleButton.setText(getString(R.string.update));
                    scheduledPayment = (ScheduledPayment) getIntent().getSerializableExtra("edit");
                    amountInput.setText(scheduledPayment.getAmount());
                    amountInput.setEnabled(false);
                    utilityAccInput.setText(scheduledPayment.getUtilityAccNumber());
                    utilityAccInput.setEnabled(false);
                    // Stored dates are converted from UTC to local time and shown as yyyy-MM-dd,
                    // the same form showDatePicker writes and the submit and update checks parse.
                    startDateText.setText(DateFormats.formatUtcToLocal("yyyy-MM-dd", scheduledPayment.getStartDate()));
                    endDateText.setText(DateFormats.formatUtcToLocal("yyyy-MM-dd", scheduledPayment.getEndDate()));
                    // A start date that is no longer in the future cannot be picked again, so its
                    // field is disabled. The date is formatted and then parsed with the same
                    // pattern so that isDateInFuture reads it back consistently.
                    if (!isDateInFuture(DateFormats.formatUtcToLocal("yyyy-MM-dd HH:mm:ss", scheduledPayment.getStartDate()), "yyyy-MM-dd HH:mm:ss")) {
                        startDateText.setEnabled(false);
                    }
                    // The stored frequency is matched case-insensitively. A value that matches
                    // none of the four leaves every radio unchecked, and the update then stops at
                    // the select_frequency error until one is picked.
                    if (scheduledPayment.getFrequency().equalsIgnoreCase(Frequency.DAILY.name())) {
                        dailyRadio.setChecked(true);
                    } else if (scheduledPayment.getFrequency().equalsIgnoreCase(Frequency.WEEKLY.name())) {
                        weeklyRadio.setChecked(true);
                    } else if (scheduledPayment.getFrequency().equalsIgnoreCase(Frequency.MONTHLY.name())) {
                        monthlyRadio.setChecked(true);
                    } else if (scheduledPayment.getFrequency().equalsIgnoreCase(Frequency.YEARLY.name())) {
                        yearlyRadio.setChecked(true);
                    }
                } else {
                    // accFormat is a fixed prefix for the utility account number. It is prefilled,
                    // the cursor is put after it, and the watcher below stops the field from
                    // getting shorter than the prefix.
                    if (getIntent().hasExtra("accFormat")) {
                        final String accFormat = getIntent().getStringExtra("accFormat");
                        utilityAccInput.setText(accFormat);
                        utilityAccInput.setSelection(accFormat.length());
                        utilityAccInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Only the length is checked. With a three-character prefix,
                                // deleting down to two characters puts the whole prefix back and
                                // moves the cursor to its end. The setText call fires this watcher
                                // again, but the length then equals the prefix length, so it does
                                // not loop.
                                if (s.length() < accFormat.length()) {
                                    utilityAccInput.setText(accFormat);
                                    utilityAccInput.setSelection(accFormat.length());
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                    requestTransLimits();
                }
            } else if (getIntent().getStringExtra("payee_type").equalsIgnoreCase(MerchantType.Fund_transfer.name())) {
                transferType = MerchantType.Fund_transfer;
                fundTransferLayout.setVisibility(View.VISIBLE);
                utilityLayout.setVisibility(View.GONE);
                merchantName.setText(getString(R.string.send_money));

                // Channel buttons. Each click delegates to the matching select...Channel method,
                // which restyles all three buttons, sets the flags and resets the allowed
                // currencies.
                fastButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectFastChannel();
                    }
                });
                rftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectRftChannel();
                    }
                });
                bakongButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectBakongChannel();
                    }
                });
                // Account checked shows the account number field and hides the mobile number
                // field; unchecked does the reverse. It does not touch the payer mobile field,
                // which the mobile radio's listener handles.
                accountRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (accountRadio.isChecked()) {
                            mobileNoLayout.setVisibility(View.GONE);
                            benefAccLayout.setVisibility(View.VISIBLE);
                        } else {
                            mobileNoLayout.setVisibility(View.VISIBLE);
                            benefAccLayout.setVisibility(View.GONE);
                        }
                    }
                });
                // Mobile checked shows the payee and payer mobile fields and calls loadPayerMobile
                // to fill the payer's phone, which runs again on every check. Unchecked hides both
                // fields and shows the account field.
                mobileRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (mobileRadio.isChecked()) {
                            mobileNoLayout.setVisibility(View.VISIBLE);
                            payerMobileLayout.setVisibility(View.VISIBLE);
                            benefAccLayout.setVisibility(View.GONE);
                            loadPayerMobile(app.getPrefs().getUserId());
                        } else {
                            mobileNoLayout.setVisibility(View.GONE);
                            payerMobileLayout.setVisibility(View.GONE);
                            benefAccLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // Opens the contact picker. Request code 1049 brings the result back to
                // onActivityResult, which copies contact_number into the mobile field.
                contactsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ActNewSchedulePayment.this, ActSelectContact.class);
                        intent.putExtra("send_anyone", "Y");
                        startActivityForResult(intent, 1049);
                    }
                });
                // Transfer edit mode. Payee, bank, name and amount are shown but locked, and the
                // contact picker is hidden. No bank list is loaded, so banks stays null.
                if (getIntent().hasExtra("edit")) {
                    scheduleButton.setText(getString(R.string.update));
                    contactsButton.setVisibility(View.GONE);
                    scheduledPayment = (ScheduledPayment) getIntent().getSerializableExtra("edit");
                    // A stored account number means the schedule pays an account; otherwise the
                    // stored payee mobile is shown instead.
                    if (scheduledPayment.getPayeeAccountNo() != null) {
                        benefAccLayout.setVisibility(View.VISIBLE);
                        mobileNoLayout.setVisibility(View.GONE);
                        benefAccInput.setText(scheduledPayment.getPayeeAccountNo());
                        benefAccInput.setEnabled(false);
                    } else {
                        benefAccLayout.setVisibility(View.GONE);
                        mobileNoLayout.setVisibility(View.VISIBLE);
                        mobileNoInput.setText(scheduledPayment.getPayeeMobile());
                        mobileNoInput.setEnabled(false);
                    }
                    amountInput.setEnabled(false);
                    // The spinner gets a one-entry list holding a Bank with only the stored bank
                    // name, just for display. In edit mode requestTransLimits takes the bank id
                    // from scheduledPayment, not from this entry.
                    Bank bank = new Bank();
                    bank.setName(scheduledPayment.getPayeeBankName());
                    ArrayList<Bank> list = new ArrayList<>();
                    list.add(bank);
                    BankListAdapter adapter = new BankListAdapter(list, ActNewSchedulePayment.this);
                    bankSpinner.setAdapter(adapter);
                    bankSpinner.setEnabled(false);
                    benefNameInput.setText(scheduledPayment.getPayeeNameOrRemark());
                    benefNameInput.setEnabled(false);
                    amountInput.setText(scheduledPayment.getAmount());
                    startDateText.setText(DateFormats.formatUtcToLocal("yyyy-MM-dd", scheduledPayment.getStartDate()));
                    endDateText.setText(DateFormats.formatUtcToLocal("yyyy-MM-dd", scheduledPayment.getEndDate()));
                    // Same future check as in utility edit mode, but with a day-first pattern.
                    // Formatting and parsing use the same pattern, so the result depends only on
                    // their matching.
                    if (!isDateInFuture(DateFormats.formatUtcToLocal("dd-MM-yyyy HH:mm:ss", scheduledPayment.getStartDate()), "dd-MM-yyyy HH:mm:ss")) {
                        startDateText.setEnabled(false);
                    }
                    if (scheduledPayment.getFrequency().equalsIgnoreCase(Frequency.DAILY.name())) {
                        dailyRadio.setChecked(true);
                    } else if (scheduledPayment.getFrequency().equalsIgnoreCase(Frequency.WEEKLY.name())) {
                        weeklyRadio.setChecked(true);
                    } else if (scheduledPayment.getFrequency().equalsIgnoreCase(Frequency.MONTHLY.name())) {
                        monthlyRadio.setChecked(true);
                    } else if (scheduledPayment.getFrequency().equalsIgnoreCase(Frequency.YEARLY.name())) {
                        yearlyRadio.setChecked(true);
                    }
                    // Setting the adapter makes the spinner report its first entry. This listener
                    // then requests the limits for the stored bank, provided a currency has been
                    // chosen by then.
                    bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                            requestTransLimits();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                } else {
                    // Adjusts channels and currencies to the picked bank, then refetches the
                    // limits. The order of the tests matters: a bank offering FAST and RFT but not
                    // Bakong fails the first test and falls into the FAST branch, so its RFT
                    // channel is not offered.
                    bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                            Bank bank = (Bank) bankSpinner.getSelectedItem();
                            if (bank != null) {
                                // All three channels: the channel buttons are shown with none
                                // selected and all currency buttons disabled. The customer must
                                // pick a channel first, and the select...Channel method then
                                // enables the currencies that channel allows.
                                if (bank.getIsFastEnabled().equalsIgnoreCase("Y") && bank.getIsRftEnabled().equalsIgnoreCase("Y")
                                        && bank.getIsBakongEnabled().equalsIgnoreCase("Y")) {
                                    externalBankLayout.setVisibility(View.VISIBLE);
                                    channelSelected = true;
                                    rftSelected = false;
                                    fastSelected = false;
                                    bakongSelected = false;
                                    fastIcon.setVisibility(View.GONE);
                                    rftIcon.setVisibility(View.GONE);
                                    bakongIcon.setVisibility(View.GONE);
                                    rftButton.setBackground(getDrawable(R.drawable.background_selected));
                                    rftButton.setTextColor(getResources().getColor(R.color.dark_grey));
                                    fastButton.setBackground(getDrawable(R.drawable.background_selected));
                                    fastButton.setTextColor(getResources().getColor(R.color.dark_grey));
                                    bakongButton.setBackground(getDrawable(R.drawable.background_selected));
                                    bakongButton.setTextColor(getResources().getColor(R.color.dark_grey));
                                    usdButton.setEnabled(false);
                                    thbButton.setEnabled(false);
                                    khrButton.setEnabled(false);
                                } else if (bank.getIsFastEnabled().equalsIgnoreCase("Y")) {
                                    externalBankLayout.setVisibility(View.GONE);
                                    selectFastChannel();
                                } else if (bank.getIsRftEnabled().equalsIgnoreCase("Y")) {
                                    externalBankLayout.setVisibility(View.GONE);
                                    channelSelected = true;
                                    selectRftChannel();
                                } else if (bank.getIsBakongEnabled().equalsIgnoreCase("Y")) {
                                    channelSelected = true;
                                    externalBankLayout.setVisibility(View.GONE);
                                    selectBakongChannel();
                                } else {
                                    externalBankLayout.setVisibility(View.GONE);
                                    channelSelected = true;
                                    fastIcon.setVisibility(View.GONE);
                                    rftIcon.setVisibility(View.GONE);
                                    usdButton.setEnabled(true);
                                    thbButton.setEnabled(true);
                                    khrButton.setEnabled(true);
                                    sendToLayout.setVisibility(View.GONE);
                                    mobileNoLayout.setVisibility(View.GONE);
                                    benefAccLayout.setVisibility(View.VISIBLE);
                                    payerMobileLayout.setVisibility(View.GONE);
                                }
                                // Limits depend on the bank id and the currency. In the
                                // single-channel branches the select...Channel call has already
                                // requested them through selectCurrency, so this is a second
                                // request. With no currency chosen yet it sends nothing.
                                requestTransLimits();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                    // Fills the spinner. Setting its adapter in the reply is what first runs the
                    // listener above.
                    loadBankList();
                }
                // Runs both when the field gains focus and when it loses it, because the focus
                // flag is ignored, so the account is checked again on every focus change.
                benefAccInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        validateBenefAccount();
                    }
                });
            }
            // The currencies extra limits the currency buttons. All three are first disabled and
            // hidden, then the named ones are enabled and shown again. Names must match the
            // CurrencyTypes names exactly, case included. A later channel selection can enable or
            // disable these buttons again.
            if (getIntent().hasExtra("currencies") && getIntent().getStringExtra("currencies") != null) {
                khrButton.setEnabled(false);
                thbButton.setEnabled(false);
                usdButton.setEnabled(false);
                khrButton.setVisibility(View.GONE);
                thbButton.setVisibility(View.GONE);
                usdButton.setVisibility(View.GONE);
                String[] currencies;
                // The value is a pipe-separated list: "KHR|USD" gives two entries and shows those
                // two buttons. A value without a pipe is taken as a single name.
                if (getIntent().getStringExtra("currencies").contains("|")) {
                    currencies = getIntent().getStringExtra("currencies").split("\\|");
                } else {
                    currencies = new String[1];
                    currencies[0] = getIntent().getStringExtra("currencies");
                }
                for (int i = 0; i < currencies.length; i++) {
                    if (currencies[i].equals(CurrencyTypes.KHR.name())) {
                        khrButton.setEnabled(true);
                        khrButton.setVisibility(View.VISIBLE);
                    }
                    if (currencies[i].equals(CurrencyTypes.THB.name())) {
                        thbButton.setEnabled(true);
                        thbButton.setVisibility(View.VISIBLE);
                    }
                    if (currencies[i].equals(CurrencyTypes.USD.name())) {
                        usdButton.setEnabled(true);
                        usdButton.setVisibility(View.VISIBLE);
                    }
                }
                // With exactly one currency it is selected at once, which also starts the first
                // limit request. With more than one, nothing is selected and the customer must tap
                // a currency.
                if (currencies.length == 1) {
                    if (currencies[0].equals(CurrencyTypes.KHR.name())) {
                        selectCurrency(khrButton);
                    } else if (currencies[0].equals(CurrencyTypes.THB.name())) {
                        selectCurrency(thbButton);
                    } else if (currencies[0].equals(CurrencyTypes.USD.name())) {
                        selectCurrency(usdButton);
                    }
                }
            }
            // A non-empty logo URL is loaded into the merchant image. Otherwise a default icon is
            // shown: the send money icon for transfers and the avatar for any other type.
            if (getIntent().hasExtra("logo")) {
                String image = getIntent().getStringExtra("logo");
                if (image != null && !image.isEmpty())
                    ImageLoader.with(this).load(image).into(merchantImage);
                else {
                    if (!transferType.equals(MerchantType.Fund_transfer))
                        merchantImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.profile_avatar));
                    else
                        merchantImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.send_money_ic));
                }
            } else {
                if (!transferType.equals(MerchantType.Fund_transfer))
                    merchantImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.profile_avatar));
                else
                    merchantImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.send_money_ic));
            }
            // Both date fields open showDatePicker, which writes yyyy-MM-dd text into the tapped
            // field and keeps the millis fields in step.
            startDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(startDateText, "start");
                }
            });
            endDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The end date can be picked only once a start date is shown, because the end
                    // picker takes its default and minimum from the start.
                    if (startDateText.getText() == null || startDateText.getText().toString().isEmpty()) {
                        showError(getString(R.string.error), getString(R.string.select_start_date_first), DialogType.ERROR, getString(R.string.close));
                    } else {
                        showDatePicker(endDateText, "end");
                    }
                }
            });
            // Dispatches on the mode and on the edit extra. New schedules go through
            // submitUtilityPayment or submitFundTransfer; existing ones go through
            // updateUtilityPayment or updateFundTransfer.
            scheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (transferType == MerchantType.Utility_merchant) {
                            if (getIntent().hasExtra("edit")) {
                                updateUtilityPayment();
                            } else {
                                submitUtilityPayment();
                            }
                        } else if (transferType == MerchantType.Fund_transfer) {
                            if (getIntent().hasExtra("edit")) {
                                updateFundTransfer();
                            } else {
                                submitFundTransfer();
                            }
                        }
                    } catch (ParseException e) {
                        // A date that cannot be parsed ends the submit here with a stack trace and
                        // no dialog.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            String heading;
            String message;
            DialogType dialogType;
            int operationCode;
            int buttonLabel;
            // Comparing the customer id with the try-me id picks the dialog: a sign-in prompt for
            // the try-me customer, an add-accounts warning for anyone else. Each operation code is
            // one of the request codes onActivityResult handles.
            if (app.getPrefs().getCustomerId() == app.getPrefs().getTryMeCustomerId()) {
                heading = getString(R.string.singin_register);
                message = getString(R.string.try_me_register_popup);
                dialogType = DialogType.INFO;
                operationCode = 1019;
                buttonLabel = R.string.close;
            } else {
                heading = getString(R.string.warning);
                message = getString(R.string.no_associated_accounts);
                dialogType = DialogType.WARNING;
                operationCode = requestCodeAccounts;
                buttonLabel = R.string.add;
            }
            showErrorIfSessionActive(heading, message, dialogType, operationCode, getString(buttonLabel));
        }
    }

    /**
     * Decides how to check the typed beneficiary account for the selected bank. It uses the bank's
     * own validation service, the RFT or Bakong network service, or the bank's regex alone. Server
     * replies arrive in handleAccountValidation, which fills or unlocks the name field and enables
     * or disables the schedule button.
     */
    private void validateBenefAccount() {
        try {
            // The spinner position indexes banks because both share one list. Any exception, such
            // as banks not being loaded, ends the method in the catch below with no change to the
            // screen.
            Bank bank = banks.get(bankSpinner.getSelectedItemPosition());
            // The whole typed number must match the bank's regex, since String.matches anchors
            // both ends, before any server call is made.
            if (benefAccInput.getText().toString().matches(bank.getAccountRegexPattern())) {
                if ("Y".equalsIgnoreCase(bank.getAccValidationRequired())) {
                    validateAccountWithBank(benefAccInput.getText().toString(), bank.getId(), benefNameInput);
                } else {
                    // A bank offering RFT or Bakong uses the network check for the selected
                    // channel. With FAST or no channel selected, nothing is sent and the screen
                    // stays as it was.
                    if ("Y".equalsIgnoreCase(bank.getIsRftEnabled()) || "Y".equalsIgnoreCase(bank.getIsBakongEnabled())) {
                            if (rftSelected) {
                                validateAccountByNetwork(benefAccInput.getText().toString(), "RFT", bank.getCode(), benefNameInput);
                            } else if (bakongSelected) {
                                validateAccountByNetwork(benefAccInput.getText().toString(), "BAKONG", bank.getCode(), benefNameInput);
                            }
                    } else {
                        // No server check applies: the number is accepted on the regex alone, the
                        // success icon is shown and the name stays editable for the customer to
                        // type.
                        benefNameInput.setEnabled(true);
                        validationIcon.setVisibility(View.VISIBLE);
                        validationIcon.setImageDrawable(getDrawable(R.drawable.ico_success));
                        scheduleButton.setEnabled(true);
                        scheduleButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
                    }
                }
            } else {
                // A number that fails the regex shows the failure icon but leaves the button
                // usable. submitFundTransfer tests the same regex and stops there with
                // invalid_benef_acno.
                benefNameInput.setEnabled(true);
                validationIcon.setImageDrawable(getDrawable(R.drawable.ico_delete_bank_acc));
                scheduleButton.setEnabled(true);
                scheduleButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the bank validation service about the account number for the given bank id. Only an
     * HTTP 200 reply reaches handleAccountValidation; any other status just hides the progress
     * indicator.
     */
    private void validateAccountWithBank(String accountNumber, int bankId, final TextView tvCustomerName) {
        String accountValidationUrl = app.getPrefs().getAccountValidationUrl();
        final String deviceId = DeviceInfo.getDeviceId(this);
        AccountValidation request = new AccountValidation();
        request.setAccount(accountNumber);
        request.setBankId(bankId);
        showProgress(true);
        app.getApi(this).post(request, accountValidationUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                showProgress(false);
                if (responseCode == 200) {
                    handleAccountValidation(result);
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Same check through the payment network, sending the account number, the bank code and the
     * network name ("RFT" or "BAKONG"). Unlike the bank check, a non-200 reply is read as an error
     * body.
     */
    private void validateAccountByNetwork(String accountNumber, String network, String bankCode, final TextView tvCustomerName) {
        String networkValidationUrl = app.getPrefs().getNetworkAccountValidationUrl();
        final String deviceId = DeviceInfo.getDeviceId(this);
        AccountValidation request = new AccountValidation();
        request.setAccount(accountNumber);
        request.setBankCode(bankCode);
        request.setNetwork(network);
        showProgress(true);
        app.getApi(this).post(request, networkValidationUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                showProgress(false);
                JsonMapper jsonMapper = new JsonMapper();
                if (responseCode == 200) {
                    handleAccountValidation(result);
                } else {
                    // The error body is an IpayResponseObject wrapping an IpayError. Code "504"
                    // gets the connection dialog, and any other code gets a generic server error.
                    IpayResponseObject mainResponse = jsonMapper.fromJson(result, IpayResponseObject.class);
                    String json = mainResponse.getResponseObject().toString();
                    IpayError error = jsonMapper.fromJson(json, IpayError.class);
                    if (error.getErrorCode().equalsIgnoreCase("504")) {
                        showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                    } else {
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Selects Bakong. It highlights its button and icon and shows the Account/Mobile choice with
     * Account checked. It offers KHR and USD but not THB, preselects KHR, and rechecks the typed
     * account for the new channel.
     */
    private void selectBakongChannel() {
        sendToLayout.setVisibility(View.VISIBLE);
        rftSelected = false;
        fastSelected = false;
        bakongSelected = true;
        rftButton.setBackground(getDrawable(R.drawable.background_selected));
        rftButton.setTextColor(getResources().getColor(R.color.dark_grey));
        fastButton.setBackground(getDrawable(R.drawable.background_selected));
        fastButton.setTextColor(getResources().getColor(R.color.dark_grey));
        bakongButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
        bakongButton.setTextColor(getResources().getColor(R.color.white));
        rftIcon.setVisibility(View.GONE);
        fastIcon.setVisibility(View.GONE);
        bakongIcon.setVisibility(View.VISIBLE);
        sendToLayout.setVisibility(View.VISIBLE);
        accountRadio.setChecked(true);
        amountInput.setEnabled(true);
        // Order matters: selectCurrency(khrButton) refetches the limits for KHR.
        // validateBenefAccount runs after the flag is set, so it picks the Bakong network check.
        usdButton.setEnabled(true);
        thbButton.setEnabled(false);
        khrButton.setEnabled(true);
        selectCurrency(khrButton);
        validateBenefAccount();
    }

    /**
     * Selects FAST. Only KHR is possible, because all currency buttons are disabled and KHR is
     * preselected. The payee must be an account number, since the Account/Mobile choice is hidden.
     * No account check starts here; one runs on the account field's next focus change.
     */
    private void selectFastChannel() {
        rftSelected = false;
        fastSelected = true;
        bakongSelected = false;
        rftButton.setBackground(getDrawable(R.drawable.background_selected));
        rftButton.setTextColor(getResources().getColor(R.color.dark_grey));
        fastButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
        fastButton.setTextColor(getResources().getColor(R.color.white));
        bakongButton.setBackground(getDrawable(R.drawable.background_selected));
        bakongButton.setTextColor(getResources().getColor(R.color.dark_grey));
        rftIcon.setVisibility(View.GONE);
        fastIcon.setVisibility(View.VISIBLE);
        bakongIcon.setVisibility(View.GONE);
        sendToLayout.setVisibility(View.GONE);
        amountInput.setEnabled(true);
        usdButton.setEnabled(false);
        thbButton.setEnabled(false);
        khrButton.setEnabled(false);
        mobileNoLayout.setVisibility(View.GONE);
        benefAccLayout.setVisibility(View.VISIBLE);
        payerMobileLayout.setVisibility(View.GONE);
        selectCurrency(khrButton);
    }

    /**
     * Selects RFT, with the same currency and payee setup as Bakong. For an RFT payee given by
     * mobile number, submitFundTransfer converts the number with normalizeMobileNo, whereas Bakong
     * sends it as typed.
     */
    private void selectRftChannel() {
        rftSelected = true;
        fastSelected = false;
        bakongSelected = false;
        rftButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
        rftButton.setTextColor(getResources().getColor(R.color.white));
        fastButton.setBackground(getDrawable(R.drawable.background_selected));
        fastButton.setTextColor(getResources().getColor(R.color.dark_grey));
        bakongButton.setBackground(getDrawable(R.drawable.background_selected));
        bakongButton.setTextColor(getResources().getColor(R.color.dark_grey));
        rftIcon.setVisibility(View.VISIBLE);
        fastIcon.setVisibility(View.GONE);
        bakongIcon.setVisibility(View.GONE);
        sendToLayout.setVisibility(View.VISIBLE);
        accountRadio.setChecked(true);
        amountInput.setEnabled(true);
        usdButton.setEnabled(true);
        thbButton.setEnabled(false);
        khrButton.setEnabled(true);
        selectCurrency(khrButton);
        validateBenefAccount();
    }

    /**
     * Applies a validation reply from either service. On success, status "A" takes the holder name
     * from the reply and locks the name field. Status "I" marks the number invalid and disables
     * the schedule button. Any other status leaves the name for the customer to type and shows
     * validation_limit_exceeded on the account field.
     */
    private void handleAccountValidation(String result) {
        JsonMapper jsonMapper = new JsonMapper();
        IpayResponseObject mainResponse = jsonMapper.fromJson(result, IpayResponseObject.class);
        AccountValidationResponse response = jsonMapper.fromJsonTree(mainResponse.getResponseObject(), AccountValidationResponse.class);
        if (ResponseCode.success.matches(mainResponse.getResponseCode())) {
            if ("A".equalsIgnoreCase(response.getStatus())) {
                benefNameInput.setText(response.getCustomer_name());
                benefNameInput.setEnabled(false);
                benefAccInput.setError(null);
                validationIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_success));
                scheduleButton.setEnabled(true);
                scheduleButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
            } else if ("I".equalsIgnoreCase(response.getStatus())) {
                benefNameInput.setText("");
                benefNameInput.setEnabled(false);
                benefAccInput.requestFocus();
                benefAccInput.setError(getString(R.string.invalid_acc_number));
                validationIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_delete_bank_acc));
                scheduleButton.setEnabled(false);
                scheduleButton.setBackground(getDrawable(R.drawable.btn_grey));
            } else {
                benefNameInput.setText("");
                benefNameInput.setEnabled(true);
                benefAccInput.requestFocus();
                benefAccInput.setError(getString(R.string.validation_limit_exceeded));
                validationIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_delete_bank_acc));
                scheduleButton.setEnabled(true);
                scheduleButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
            }
        } else {
            // Error reply: code "504" shows the connection dialog. A message is put on the account
            // field only while RFT or Bakong is selected, but the failure icon is shown either
            // way. A reply with no message gets the generic server error.
            IpayError error = jsonMapper.fromJson(mainResponse.getResponseObject().toString(), IpayError.class);
            if (error.getErrorCode().equalsIgnoreCase("504")) {
                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
            } else {
                if (error.getErrorMessage() != null) {
                    benefAccInput.requestFocus();
                    if (rftSelected || bakongSelected) {
                        benefAccInput.setError(error.getErrorMessage());
                    }
                    validationIcon.setVisibility(View.VISIBLE);
                    validationIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_delete_bank_acc));
                } else
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        }
    }

    /**
     * Opens a date picker for the start or the end field, chosen by type "start" or "end". It
     * seeds the picker from the last pick and sets a minimum one day ahead. On a pick it writes
     * yyyy-MM-dd text into the field and stores the millis.
     */
    private void showDatePicker(final TextView title, final String type) {
        Calendar calendar = Calendar.getInstance();
        if (type.equals("start")) {
            if (startDateMillis != 0) {
                calendar.setTimeInMillis(startDateMillis);
            }
        } else if (type.equals("end")) {
            // Default end date: the picked end date if there is one, else one day (86,400,000 ms)
            // after the picked start, else one day after now.
            long endDate = endDateMillis == 0 ? (startDateMillis == 0 ? calendar.getTimeInMillis() : startDateMillis) + (24 * 60 * 60 * 1000) : endDateMillis;
            calendar.setTimeInMillis(endDate);
        }
        int day = calendar.get(calendar.DAY_OF_MONTH);
        int month = calendar.get(calendar.MONTH);
        int year = calendar.get(calendar.YEAR);
        DatePickerDialog picker = new DatePickerDialog(this, R.style.TimePickerTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // The picker's month is 0-based, so 1 is added before padding: month index 8
                // becomes "09", index 9 becomes "10", and day 7 becomes "07".
                month = month + 1;
                String monthSuffixZero = month > 9 ? String.valueOf(month) : "0" + (month);
                String daySuffixZero = day < 10 ? "0" + day : String.valueOf(day);
                title.setText(String.valueOf(year) + "-" + monthSuffixZero + "-" + daySuffixZero);
                // Only the date parts change, so the stored millis keep the calendar's time of day
                // rather than midnight. month - 1 undoes the shift made above.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                if (type.equals("start")) {
                    startDateMillis = calendar.getTimeInMillis();
                } else if (type.equals("end")) {
                    endDateMillis = calendar.getTimeInMillis();
                }
            }
        }, year, month, day);
        if (type.equals("start")) {
            // The earliest start is now plus 86,400,000 ms, which the picker shows as tomorrow.
            picker.getDatePicker().setMinDate(System.currentTimeMillis() + (24 * 60 * 60 * 1000));
        } else if (type.equals("end")) {
            if (startDateMillis != 0) {
                // The earliest end is one day after the picked start, so the picker does not offer
                // the start day. The submit checks still reject equal or reversed dates, which can
                // arise when the start is picked again after the end.
                picker.getDatePicker().setMinDate(startDateMillis + (24 * 60 * 60 * 1000));
            } else {
                picker.getDatePicker().setMinDate(System.currentTimeMillis() + (24 * 60 * 60 * 1000));
            }
        }
        picker.show();
    }

    /**
     * Checks the transfer form in a fixed order and sends a new schedule, stopping at the first
     * failed check with a field error or a dialog. Mobile mode below means RFT or Bakong is
     * selected and Mobile is checked. In mobile mode the account number checks are skipped, and
     * the payee and payer mobile numbers are required instead.
     */
    public void submitFundTransfer() throws ParseException {
        String benificary_ac_no = benefAccInput.getText().toString();
        String benificary_name = benefNameInput.getText().toString();
        String mobileNo = mobileNoInput.getText().toString();
        Bank bank = (Bank) bankSpinner.getSelectedItem();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Both account conditions mean "not in mobile mode". && binds tighter than ||, so !rft &&
        // !bakong || !mobile reads as (!rft && !bakong) || !mobile.
        if ((!rftSelected && !bakongSelected || !mobileRadio.isChecked()) && TextUtils.isEmpty(benificary_ac_no.trim())) {
            benefAccInput.requestFocus();
            benefAccInput.setError(getString(R.string.benef_acno_required));
        } else if (((!rftSelected && !bakongSelected) || !mobileRadio.isChecked()) && !benificary_ac_no.matches(bank.getAccountRegexPattern())) {
            benefAccInput.requestFocus();
            benefAccInput.setError(getString(R.string.invalid_benef_acno));
        } else if ((!rftSelected && !bakongSelected) || !mobileRadio.isChecked() || !TextUtils.isEmpty(mobileNo.trim())) {
            if (benefNameInput.getText().toString().isEmpty()) {
                benefNameInput.requestFocus();
                benefNameInput.setError(getString(R.string.benef_name_required));
            } else if ((!rftSelected && !bakongSelected) || !mobileRadio.isChecked() || !payerMobileInput.getText().toString().isEmpty()) {
                if (selectedCurrency == null) {
                    showError(getString(R.string.error), getString(R.string.please_select_currency), DialogType.ERROR, getString(R.string.close));
                } else {
                    // The amount is compared as a number with its grouping commas removed. "1,500"
                    // becomes 1500.0 and fails if the fetched minimum is above 1500 or the maximum
                    // below it.
                    if (amountInput.getText().toString().isEmpty()) {
                        amountInput.requestFocus();
                        amountInput.setError(getString(R.string.amount1_required));
                    } else if ((minTransAmount != null && minTransAmount > Double.parseDouble((AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")))))
                            || (maxTransAmount != null && maxTransAmount < Double.parseDouble((AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")))))) {
                        amountInput.requestFocus();
                        amountInput.setError(getString(R.string.min_amount) + " " + CurrencyTypes.KHR.name() + " 100" + " - " + CurrencyTypes.KHR.name() + " 12,000,000");
                    } else {
                        if (startDateText.getText().toString().isEmpty()) {
                            startDateText.requestFocus();
                            showError(getString(R.string.error), getString(R.string.select_start_date), DialogType.ERROR, getString(R.string.close));
                        } else if (endDateText.getText().toString().isEmpty()) {
                            endDateText.requestFocus();
                            showError(getString(R.string.error), getString(R.string.select_end_date), DialogType.ERROR, getString(R.string.close));
                        } else if (sdf.parse(startDateText.getText().toString()).compareTo(sdf.parse(endDateText.getText().toString())) == 0) {
                            showError(getString(R.string.error), getString(R.string.start_date_end_date_same), DialogType.ERROR, getString(R.string.close));
                        } else if (sdf.parse(startDateText.getText().toString()).compareTo(sdf.parse(endDateText.getText().toString())) > 0) {
                            showError(getString(R.string.error), getString(R.string.start_date_after_end_date), DialogType.ERROR, getString(R.string.close));
                        } else if (dailyRadio.isChecked() || weeklyRadio.isChecked() || monthlyRadio.isChecked() || yearlyRadio.isChecked()) {
                            PaymentSchedulerRequest request = new PaymentSchedulerRequest();
                            request.setCustomerId(app.getPrefs().getCustomerId());
                            request.setCustomerUpid(app.getPrefs().getCustomerUpid());
                            request.setSchedularType(ScheduleType.SHEDULE_PAYMENT_FUND_TRANSFER.name());
                            if (!remarkInput.getText().toString().isEmpty())
                                request.setPayeeNameOrRemark(remarkInput.getText().toString());
                            request.setPayeeNameOrRemark(benefNameInput.getText().toString());
                            // In mobile mode the payee mobile is sent, converted to the leading-0
                            // form for RFT and as typed for Bakong. Otherwise the account number
                            // is sent.
                            if ((rftSelected || bakongSelected) && mobileRadio.isChecked()) {
                                request.setPayeeMobile(rftSelected ? normalizeMobileNo(mobileNoInput.getText().toString()) : mobileNoInput.getText().toString());
                            } else {
                                request.setPayeeAccount(benefAccInput.getText().toString());
                            }
                            int bankId;
                            // With the edit extra the bank id comes from the stored schedule and
                            // no bank code is set. A new schedule sends both the code and the id
                            // of the spinner's bank.
                            if (getIntent().hasExtra("edit")) {
                                bankId = scheduledPayment.getPayeeBankId();
                            } else {
                                request.setPayeeBankCode(bank.getCode());
                                bankId = bank.getId();
                            }
                            request.setPayeeBankId(bankId);
                            request.setTxn_currency_type(selectedCurrency.name());
                            // Commas from the amount formatting are removed, so "12,000" is sent
                            // as "12000".
                            request.setTransactionAmount(amountInput.getText().toString().replace(",", ""));
                            if (dailyRadio.isChecked()) {
                                request.setFrequency(Frequency.DAILY.name());
                            } else if (weeklyRadio.isChecked()) {
                                request.setFrequency(Frequency.WEEKLY.name());
                            } else if (monthlyRadio.isChecked()) {
                                request.setFrequency(Frequency.MONTHLY.name());
                            } else if (yearlyRadio.isChecked()) {
                                request.setFrequency(Frequency.YEARLY.name());
                            }
                            // The start is sent at 00:00 of its day and the end at 23:59 of its
                            // day. Both are reformatted to yyyy-MM-dd HH:mm:ss and passed through
                            // DateFormats.formatForUrl, so the window runs from the first minute
                            // of the start day to the last minute of the end day.
                            request.setScheduleStartDate(DateFormats.formatForUrl(DateFormats.reformatDate(startDateText.getText().toString() + " 00:00", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"), false));
                            request.setScheduleEndDate(DateFormats.formatForUrl(DateFormats.reformatDate(endDateText.getText().toString() + " 23:59", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"), false));
                            // The channel flag sets the txn channel. With no flag set, as for a
                            // bank offering no channel, the request carries no channel.
                            if (rftSelected) {
                                request.setTxnChannel(FundTransferType.RFT.name());
                            } else if (fastSelected) {
                                request.setTxnChannel(FundTransferType.FAST.name());
                            } else if (bakongSelected) {
                                request.setTxnChannel(FundTransferType.BAKONG.name());
                            }
                            sendScheduleRequest(request);
                        } else {
                            showError(getString(R.string.error), getString(R.string.select_frequency), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                }
            } else {
                payerMobileInput.requestFocus();
                payerMobileInput.setError(getString(R.string.sender_mobile_no_empty));
            }
        } else {
            mobileNoInput.requestFocus();
            mobileNoInput.setError(getString(R.string.benef_mobileno_required));
        }

    }

    /**
     * Checks the bill payment form and sends a new schedule, stopping at the first failed check.
     * Unlike transfers, the amount is tested only against the maximum limit; there is no minimum
     * check.
     */
    public void submitUtilityPayment() throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (!utilityAccInput.getText().toString().isEmpty()) {
            if (selectedCurrency == null) {
                showError(getString(R.string.error), getString(R.string.select_currency), DialogType.ERROR, getString(R.string.close));
            } else {
                if (amountInput.getText().toString().isEmpty()) {
                    amountInput.requestFocus();
                    amountInput.setError(getString(R.string.amount1_required));
                } else if (maxTransAmount != null && maxTransAmount < Double.parseDouble((AmountTextWatcher.stripCommas(amountInput.getText().toString())))) {
                    amountInput.requestFocus();
                    amountInput.setError(getString(R.string.amount_less_than_mtxn_lim));
                } else {
                    if (startDateText.getText().toString().isEmpty()) {
                        startDateText.requestFocus();
                        showError(getString(R.string.error), getString(R.string.select_start_date), DialogType.ERROR, getString(R.string.close));
                    } else if (endDateText.getText().toString().isEmpty()) {
                        endDateText.requestFocus();
                        showError(getString(R.string.error), getString(R.string.select_end_date), DialogType.ERROR, getString(R.string.close));
                    } else if (sdf.parse(startDateText.getText().toString()).compareTo(sdf.parse(endDateText.getText().toString())) == 0) {
                        showError(getString(R.string.error), getString(R.string.start_date_end_date_same), DialogType.ERROR, getString(R.string.close));
                    } else if (sdf.parse(startDateText.getText().toString()).compareTo(sdf.parse(endDateText.getText().toString())) > 0) {
                        showError(getString(R.string.error), getString(R.string.start_date_after_end_date), DialogType.ERROR, getString(R.string.close));
                    } else if (dailyRadio.isChecked() || weeklyRadio.isChecked() || monthlyRadio.isChecked() || yearlyRadio.isChecked()) {
                        PaymentSchedulerRequest request = new PaymentSchedulerRequest();
                        request.setCustomerId(app.getPrefs().getCustomerId());
                        request.setCustomerUpid(app.getPrefs().getCustomerUpid());
                        request.setSchedularType(ScheduleType.SHEDULE_BILL_PAYMENT.name());
                        if (!remarkInput.getText().toString().isEmpty())
                            request.setPayeeNameOrRemark(remarkInput.getText().toString());
                        // The merchant id from the intent identifies the biller. The payee account
                        // set below is the utility account number as typed, including any
                        // accFormat prefix.
                        request.setUtilityMerchantId(utilityMerchantId);
                        request.setTxn_currency_type(selectedCurrency.name());
                        request.setTransactionAmount(amountInput.getText().toString().replace(",", ""));
                        request.setPayeeAccount(utilityAccInput.getText().toString());
                        if (dailyRadio.isChecked()) {
                            request.setFrequency(Frequency.DAILY.name());
                        } else if (weeklyRadio.isChecked()) {
                            request.setFrequency(Frequency.WEEKLY.name());
                        } else if (monthlyRadio.isChecked()) {
                            request.setFrequency(Frequency.MONTHLY.name());
                        } else if (yearlyRadio.isChecked()) {
                            request.setFrequency(Frequency.YEARLY.name());
                        }
                        request.setScheduleStartDate(DateFormats.formatForUrl(DateFormats.reformatDate(startDateText.getText().toString() + " 00:00", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"), false));
                        request.setScheduleEndDate(DateFormats.formatForUrl(DateFormats.reformatDate(endDateText.getText().toString() + " 23:59", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"), false));
                        sendScheduleRequest(request);
                    } else {
                        showError(getString(R.string.error), getString(R.string.select_frequency), DialogType.ERROR, getString(R.string.close));
                    }
                }
            }
        } else {
            utilityAccInput.requestFocus();
            // The error text includes the label_text extra, so it names the account field the way
            // the merchant labels it.
            utilityAccInput.setError("Please enter the " + getIntent().getExtras().getString("label_text"));
        }
    }

    /**
     * Checks an edited transfer and sends only what may change. The payee checks of
     * submitFundTransfer are skipped because initScreen locks the payee fields in edit mode. The
     * amount still goes through the min/max limit test.
     */
    public void updateFundTransfer() throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (selectedCurrency == null) {
            showError(getString(R.string.error), getString(R.string.select_currency), DialogType.ERROR, getString(R.string.close));
        } else {
            if (amountInput.getText().toString().isEmpty()) {
                amountInput.requestFocus();
                amountInput.setError(getString(R.string.amount1_required));
            } else if ((minTransAmount != null && minTransAmount > Double.parseDouble((AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")))))
                    || (maxTransAmount != null && maxTransAmount < Double.parseDouble((AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")))))) {
                amountInput.requestFocus();
                amountInput.setError(getString(R.string.min_amount) + " " + CurrencyTypes.KHR.name() + " 100" + " - " + CurrencyTypes.KHR.name() + " 12,000,000");
            } else {
                if (startDateText.getText().toString().isEmpty()) {
                    startDateText.requestFocus();
                    showError(getString(R.string.error), getString(R.string.select_start_date), DialogType.ERROR, getString(R.string.close));
                } else if (endDateText.getText().toString().isEmpty()) {
                    endDateText.requestFocus();
                    showError(getString(R.string.error), getString(R.string.select_end_date), DialogType.ERROR, getString(R.string.close));
                } else if (sdf.parse(startDateText.getText().toString()).compareTo(sdf.parse(endDateText.getText().toString())) == 0) {
                    showError(getString(R.string.error), getString(R.string.start_date_end_date_same), DialogType.ERROR, getString(R.string.close));
                } else if (sdf.parse(startDateText.getText().toString()).compareTo(sdf.parse(endDateText.getText().toString())) > 0) {
                    showError(getString(R.string.error), getString(R.string.start_date_after_end_date), DialogType.ERROR, getString(R.string.close));
                } else if (dailyRadio.isChecked() || weeklyRadio.isChecked() || monthlyRadio.isChecked() || yearlyRadio.isChecked()) {
                    // The chosen frequency as an enum name. It is compared with the stored
                    // frequency below and sent by buildUpdateRequest.
                    String frequencyText = "";
                    if (dailyRadio.isChecked()) {
                        frequencyText = Frequency.DAILY.name();
                    } else if (weeklyRadio.isChecked()) {
                        frequencyText = Frequency.WEEKLY.name();
                    } else if (monthlyRadio.isChecked()) {
                        frequencyText = Frequency.MONTHLY.name();
                    } else if (yearlyRadio.isChecked()) {
                        frequencyText = Frequency.YEARLY.name();
                    }
                    // An update is sent only if at least one of currency, amount, start, end or
                    // frequency differs from the stored schedule. The stored dates are compared
                    // in the local yyyy-MM-dd form that the date fields are filled with.
                    if (selectedCurrency.equalsName(scheduledPayment.getTxnCurrencyType()) && amountInput.getText().toString().replace(",", "").equals(scheduledPayment.getAmount())
                            && startDateText.getText().toString().equals(DateFormats.formatUtcToLocal("yyyy-MM-dd", scheduledPayment.getStartDate())) && endDateText.getText().toString().equals(DateFormats.formatUtcToLocal("yyyy-MM-dd", scheduledPayment.getEndDate())) &&
                            frequencyText.equals(scheduledPayment.getFrequency())
                    ) {
                        // Nothing differs, so no request is sent and the customer only sees a
                        // toast.
                        Toast.makeText(this, "no Changes to update", Toast.LENGTH_LONG).show();
                    } else {
                        buildUpdateRequest(frequencyText);
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.select_frequency), DialogType.ERROR, getString(R.string.close));
                }
            }
        }
    }

    /**
     * Update of a bill payment. This check skips the limit test while maxTransAmount is still
     * null.
     */
    public void updateUtilityPayment() throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // In edit mode the account field is prefilled and disabled, so this test fails only when
        // the stored schedule had no utility account number.
        if (!utilityAccInput.getText().toString().isEmpty()) {
            if (selectedCurrency == null) {
                showError(getString(R.string.error), getString(R.string.select_currency), DialogType.ERROR, getString(R.string.close));
            } else {
                if (amountInput.getText() == null || amountInput.getText().toString().isEmpty()) {
                    amountInput.requestFocus();
                    amountInput.setError(getString(R.string.amount1_required));
                } else if (maxTransAmount != null && maxTransAmount < Double.parseDouble(AmountTextWatcher.stripCommas(amountInput.getText().toString()))) {
                    amountInput.requestFocus();
                    amountInput.setError(getString(R.string.amount_less_than_mtxn_lim));
                } else {
                    if (startDateText.getText().toString().isEmpty()) {
                        startDateText.requestFocus();
                        showError(getString(R.string.error), getString(R.string.select_start_date), DialogType.ERROR, getString(R.string.close));
                    } else if (endDateText.getText().toString().isEmpty()) {
                        endDateText.requestFocus();
                        showError(getString(R.string.error), getString(R.string.select_end_date), DialogType.ERROR, getString(R.string.close));
                    } else if (sdf.parse(startDateText.getText().toString()).compareTo(sdf.parse(endDateText.getText().toString())) == 0) {
                        showError(getString(R.string.error), getString(R.string.start_date_end_date_same), DialogType.ERROR, getString(R.string.close));
                    } else if (sdf.parse(startDateText.getText().toString()).compareTo(sdf.parse(endDateText.getText().toString())) > 0) {
                        showError(getString(R.string.error), getString(R.string.start_date_after_end_date), DialogType.ERROR, getString(R.string.close));
                    } else if (dailyRadio.isChecked() || weeklyRadio.isChecked() || monthlyRadio.isChecked() || yearlyRadio.isChecked()) {
                        String frequencyText = "";
                        if (dailyRadio.isChecked()) {
                            frequencyText = Frequency.DAILY.name();
                        } else if (weeklyRadio.isChecked()) {
                            frequencyText = Frequency.WEEKLY.name();
                        } else if (monthlyRadio.isChecked()) {
                            frequencyText = Frequency.MONTHLY.name();
                        } else if (yearlyRadio.isChecked()) {
                            frequencyText = Frequency.YEARLY.name();
                        }
                        // Same no-change test as for transfers. The amount is compared as text
                        // with commas removed, so "1,500" equals a stored "1500" but not
                        // "1500.00". The frequency must equal the stored one exactly, case
                        // included, unlike the case-insensitive match used to check the radios.
                        if (selectedCurrency.equalsName(scheduledPayment.getTxnCurrencyType()) && amountInput.getText().toString().replace(",", "").equals(scheduledPayment.getAmount())
                                && startDateText.getText().toString().equals(DateFormats.formatUtcToLocal("yyyy-MM-dd", scheduledPayment.getStartDate())) && endDateText.getText().toString().equals(DateFormats.formatUtcToLocal("yyyy-MM-dd", scheduledPayment.getEndDate())) &&
                                frequencyText.equals(scheduledPayment.getFrequency())
                        ) {
                            Toast.makeText(this, "no Changes to update", Toast.LENGTH_LONG).show();
                        } else {
                            buildUpdateRequest(frequencyText);
                        }
                    } else {
                        showError(getString(R.string.error), getString(R.string.select_frequency), DialogType.ERROR, getString(R.string.close));
                    }
                }
            }
        } else {
            utilityAccInput.requestFocus();
            utilityAccInput.setError("Please enter the " + getIntent().getExtras().getString("label_text"));
        }
    }

    /**
     * Posts a new schedule to the schedule payment URL. A success reply shows its message in a
     * success dialog with operation code 1, which onActivityResult turns into a return to the
     * favourites screen. Error payloads, non-200 statuses and any parsing exception end in error
     * dialogs.
     */
    public void sendScheduleRequest(PaymentSchedulerRequest request) {
        String schedulePaymentUrl = app.getPrefs().getSchedulePaymentUrl();
        final String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApi(this).post(request, schedulePaymentUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                showProgress(false);
                if (responseCode == 200) {
                    try {
                        JsonMapper jsonMapper = new JsonMapper();
                        IpayResponseObject mainResponse = jsonMapper.fromJson(result, IpayResponseObject.class);
                        if (ResponseCode.success.matches(mainResponse.getResponseCode())) {
                            PaymentResponse paymentResponse = jsonMapper.fromJson(mainResponse.getResponseObject().toString(), PaymentResponse.class);
                            showErrorIfSessionActive(getString(R.string.success), paymentResponse.getMessage(), DialogType.SUCCESS, 1, getString(R.string.close));
                        } else {
                            IpayError error = jsonMapper.fromJson(mainResponse.getResponseObject().toString(), IpayError.class);
                            // Error code "504" gets the connection dialog. Any other error shows
                            // the server's message when there is one, or the generic server error
                            // when there is none.
                            if (error.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else {
                                if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while mapping the reply, such as a missing payload, ends
                        // in the generic server error rather than crashing the callback.
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);

    }

    /**
     * Fetches the banks for the transfer spinner. The payload is parsed as an array; if that
     * throws, the body is parsed again as an error object. The progress indicator is hidden only
     * after either path has run.
     */
    public void loadBankList() {
        String bankListUrl = app.getPrefs().getBankListUrl();
        final String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        // GET with no body. Unlike the POST and PUT calls here, no request priority is passed.
        app.getApi(this).get(null, bankListUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {

                if (responseCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    try {
                        IpayResponseArray mainResponse = jsonMapper.fromJson(result, IpayResponseArray.class);
                        // A fresh list replaces any earlier one before it is filled, so banks and
                        // the adapter hold the same entries in the same order.
                        banks = new ArrayList<>();
                        JSONArray data = new JSONArray(mainResponse.getResponseObject().toString());
                        for (int i = 0; i < data.length(); i++) {
                            Bank bank = jsonMapper.fromJson(data.get(i).toString(), Bank.class);
                            banks.add(bank);
                            System.out.println(bank.getName() + " : " + bank.getAccountRegexPattern());
                        }
                        // Setting the adapter makes the spinner select its first bank and run the
                        // selection listener from initScreen.
                        BankListAdapter adapter = new BankListAdapter(banks, ActNewSchedulePayment.this);
                        bankSpinner.setAdapter(adapter);
                        // Requests the limits for the bank now selected; nothing is sent if no
                        // currency has been chosen yet.
                        requestTransLimits();
                    } catch (Exception e) {
                        IpayResponseObject mainResponse = jsonMapper.fromJson(result, IpayResponseObject.class);
                        String json = mainResponse.getResponseObject().toString();
                        IpayError error = jsonMapper.fromJson(json, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
                showProgress(false);
            }
        });
    }

    /**
     * Spinner adapter over a list of banks that shows each bank's name. BaseAdapter builds the
     * drop-down rows with getView as well, so the closed spinner and its open list look the same.
     */
    class BankListAdapter extends BaseAdapter {
        Context context;
        ArrayList<Bank> banks;

        public BankListAdapter(ArrayList<Bank> banks, Context context) {
            this.banks = banks;
            this.context = context;
        }

        @Override
        public int getCount() {
            return banks.size();
        }

        @Override
        public Object getItem(int position) {
            return banks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so spinner ids carry no bank identity. Callers reach
            // the Bank through getSelectedItem or the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            convertView = View.inflate(context, R.layout.bank_list_item, null);
            Bank bank = banks.get(position);
            TextView tvBankName = (TextView) convertView.findViewById(R.id.tvBankName);
            tvBankName.setText(bank.getName());
            return convertView;
        }
    }

    /**
     * Loads the signed-in customer's profile by appending customerId to the customer URL. On
     * success it fills the payer mobile field with the profile's phone. It is called every time
     * the Mobile radio is checked.
     */
    public void loadPayerMobile(String customerId) {
        showProgress(true);
        Log.e("SP", "527T");
        String customerUrl = app.getPrefs().getCustomerUrl() + customerId;
        String deviceId = DeviceInfo.getDeviceId(getApplicationContext());
        app.getApi(this).get(null, customerUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                showProgress(false);
                Log.e("SP", "527F");
                if (responseCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject mainResponse = jsonMapper.fromJson(result, IpayResponseObject.class);
                    if (ResponseCode.success.matches(mainResponse.getResponseCode())) {
                        String json = mainResponse.getResponseObject().toString();
                        Customer customer = jsonMapper.fromJson(json, Customer.class);
                        payerMobileInput.setText(customer.getPhone());
                    } else {
                        String json = mainResponse.getResponseObject().toString();
                        IpayError error = jsonMapper.fromJson(json, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else
                                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    /**
     * Handles action bar clicks: the left icon acts as back. The method returns true for every
     * click.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Posts a limit request (a TransLimitUtility or TransLimitFundTranfer built by
     * requestTransLimits) and applies the reply. It stores the limits, shows the maximum in
     * transLimitText and puts the range into the amount field's hint.
     */
    public void fetchTransactionLimits(Object requestObject) {
        String transactionLimitUrl = app.getPrefs().getTransactionLimitUrl();
        final String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApi(this).post(requestObject, transactionLimitUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                showProgress(false);
                if (responseCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject mainResponse = jsonMapper.fromJson(result, IpayResponseObject.class);
                    if (ResponseCode.success.matches(mainResponse.getResponseCode())) {
                        String json = mainResponse.getResponseObject().toString();
                        TransactionLimits transactionLimits = jsonMapper.fromJson(json, TransactionLimits.class);
                        DecimalFormat df = new DecimalFormat(".##");
                        // The minimum is set from each success reply.
                        minTransAmount = Double.valueOf(transactionLimits.getMin_per_transaction_amount());
                        // The maximum is stored only when the reply carries both the total
                        // available amount and the per-transaction maximum. Otherwise the label
                        // shows "--.--" and maxTransAmount keeps the value it had before this
                        // reply.
                        if (transactionLimits.getTotal_available_amount() != null && transactionLimits.getMax_per_transaction_amount() != null) {
                            maxTransAmount = Double.valueOf(transactionLimits.getMax_per_transaction_amount());
                            transLimitText.setText(String.format("Max Transaction Limit %s %s", selectedCurrency.name(), AmountFormatter.format(transactionLimits.getMax_per_transaction_amount())));
                        } else {
                            transLimitText.setText(String.format("Max Transaction Limit %s --.--", selectedCurrency.name()));
                        }
                        // The hint is the amount label followed by the currency and "min - max" in
                        // brackets, with "--.--" in place of an unknown maximum.
                        amountLayout.setHint(getString(R.string.amount) + " (" + selectedCurrency.name() + " "
                                + AmountFormatter.format(minTransAmount.toString()) + " - "
                                + (maxTransAmount == null ? "--.--" : AmountFormatter.format(maxTransAmount.toString())) + ")");
                    } else {
                        // On an error reply the label shows no maximum, and the error is reported
                        // by the same 504, message or generic rules the other requests use.
                        transLimitText.setText(String.format("Max Transaction Limit %s --.--", selectedCurrency.name()));
                        String json = mainResponse.getResponseObject().toString();
                        IpayError error = jsonMapper.fromJson(json, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else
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
     * Builds the PUT body for an edited schedule from the fields an update may change. These are
     * the currency, the amount without commas, the dates in the same 00:00 and 23:59 form as a new
     * schedule, the frequency, and the stored schedule's id.
     */
    public void buildUpdateRequest(String frequencyText) {
        scheduleButton.setEnabled(true);
        PaymentSchedulerRequest request = new PaymentSchedulerRequest();
        request.setTxn_currency_type(selectedCurrency.name());
        request.setTransactionAmount(amountInput.getText().toString().replace(",", ""));
        request.setScheduleStartDate(DateFormats.formatForUrl(DateFormats.reformatDate(startDateText.getText().toString() + " 00:00", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"), false));
        request.setScheduleEndDate(DateFormats.formatForUrl(DateFormats.reformatDate(endDateText.getText().toString() + " 23:59", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"), false));
        request.setFrequency(frequencyText);
        // sendUpdateRequest reads this id to build its URL.
        request.setId(scheduledPayment.getId());
        sendUpdateRequest(request);
    }

    /**
     * Sends the update with PUT to the schedule URL followed by "/" and the schedule id, so id 42
     * goes to ".../42". The reply is handled as in sendScheduleRequest, including the success
     * dialog with code 1.
     */
    public void sendUpdateRequest(PaymentSchedulerRequest request) {
        String schedulePaymentUrl = app.getPrefs().getSchedulePaymentUrl() + "/" + request.getId();
        final String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getApi(this).put(request, schedulePaymentUrl, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                showProgress(false);
                if (responseCode == 200) {
                    try {
                        JsonMapper jsonMapper = new JsonMapper();
                        IpayResponseObject mainResponse = jsonMapper.fromJson(result, IpayResponseObject.class);
                        if (ResponseCode.success.matches(mainResponse.getResponseCode())) {
                            PaymentResponse paymentResponse = jsonMapper.fromJson(mainResponse.getResponseObject().toString(), PaymentResponse.class);
                            showErrorIfSessionActive(getString(R.string.success), paymentResponse.getMessage(), DialogType.SUCCESS, 1, getString(R.string.close));
                        } else {
                            IpayError error = jsonMapper.fromJson(mainResponse.getResponseObject().toString(), IpayError.class);
                            if (error.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else {
                                if (error.getErrorMessage() != null) {
                                    showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        }
                    } catch (Exception e) {
                        showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Routes the results of screens and dialogs opened from here by their request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 follows the success dialog after a create or an update. The favourites screen
        // opens with schedule set to "y", and this screen closes.
        if (requestCode == 1) {
            Intent intent = new Intent(ActNewSchedulePayment.this, ActMyFavourites.class);
            intent.putExtra("schedule", "y");
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing favourites screen in
            // the task, so this flow does not stay on the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (requestCode == 1019) {
            // Result codes of the try-me dialog. 301 and 302 both log out and differ only in
            // loginRequired; 300 just closes this screen. Any other result does nothing.
            switch (resultCode) {
                case 301:
                    loginRequired = true;
                    logout();
                    break;
                case 302:
                    loginRequired = false;
                    logout();
                    break;
                case 300:
                    finish();
                    break;
            }
        } else if (requestCode == requestCodeAccounts) {
            // Result of the no-accounts dialog: OK opens the accounts screen with no_cus_accounts
            // set.
            switch (resultCode) {
                case RESULT_OK:
                    Intent intent = new Intent(ActNewSchedulePayment.this, ActAccounts.class);
                    intent.putExtra("no_cus_accounts", true);
                    startActivity(intent);
                    // falls through: this screen is closed in both cases
                case RESULT_CANCELED:
                    finish();
                    break;
            }
        } else if (requestCode == 1049 && data != null) {
            // Contact picker result from request code 1049. A null data intent leaves the mobile
            // field unchanged.
            mobileNoInput.setText(data.getStringExtra("contact_number"));
        }
    }

    /**
     * Closes the screen explicitly after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Order matters: the layout must be set before bindViews looks up views, and bindViews must
     * run before initScreen uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_new_schedule_payment);
        hideKeyboardPopupOnStartingUI(findViewById(R.id.merchant_payment));
        setupActionBar(getString(R.string.schedule_payment), R.drawable.back, true, 0, false);
        bindViews();
        initScreen();
    }

    /**
     * Handles a currency button. It stores the currency, styles the chosen button as selected and
     * the other two as not, then refetches the limits for that currency. A view that is not one of
     * the three buttons returns early with nothing changed.
     */
    public void selectCurrency(View view) {
        switch (view.getId()) {
            case R.id.btnCurKhr:
                selectedCurrency = CurrencyTypes.KHR;
                khrButton.setBackgroundResource(R.drawable.btn_grey_clicked);
                thbButton.setBackgroundResource(R.drawable.btn_grey);
                usdButton.setBackgroundResource(R.drawable.btn_grey);
                khrButton.setTextColor(getResources().getColor(R.color.white));
                thbButton.setTextColor(getResources().getColor(R.color.black));
                usdButton.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.btnCurThb:
                selectedCurrency = CurrencyTypes.THB;
                thbButton.setBackgroundResource(R.drawable.btn_grey_clicked);
                usdButton.setBackgroundResource(R.drawable.btn_grey);
                khrButton.setBackgroundResource(R.drawable.btn_grey);
                thbButton.setTextColor(getResources().getColor(R.color.white));
                usdButton.setTextColor(getResources().getColor(R.color.black));
                khrButton.setTextColor(getResources().getColor(R.color.black));
                break;
            case R.id.btnCurUsd:
                selectedCurrency = CurrencyTypes.USD;
                usdButton.setBackgroundResource(R.drawable.btn_grey_clicked);
                thbButton.setBackgroundResource(R.drawable.btn_grey);
                khrButton.setBackgroundResource(R.drawable.btn_grey);
                usdButton.setTextColor(getResources().getColor(R.color.white));
                thbButton.setTextColor(getResources().getColor(R.color.black));
                khrButton.setTextColor(getResources().getColor(R.color.black));
                break;
            default:
                return;
        }
        requestTransLimits();
    }

    /**
     * Builds the limit request for the current mode and passes it to fetchTransactionLimits.
     * Nothing is sent before a currency is chosen.
     */
    private void requestTransLimits() {
        if (selectedCurrency != null) {
            if (transferType == MerchantType.Utility_merchant) {
                // A utility request needs both the payer and a non-zero merchant id; without them
                // no request is sent.
                if (payerId != null && utilityMerchantId != 0) {
                    TransLimitUtility transLimitUtility = new TransLimitUtility();
                    transLimitUtility.setPayer(payerId);
                    transLimitUtility.setUtilityMerchant(String.valueOf(utilityMerchantId));
                    transLimitUtility.setTransactionType("UTILITY_PAYMENT");
                    transLimitUtility.setTxnCurrencyType(selectedCurrency.name());
                    fetchTransactionLimits(transLimitUtility);
                }
            } else if (transferType == MerchantType.Fund_transfer) {
                Bank bank = (Bank) bankSpinner.getSelectedItem();
                // Until the bank list arrives the spinner has no selection, so a new transfer
                // waits here. The bank listener calls this method again once a bank is selected.
                if (bank == null && !getIntent().hasExtra("edit")) {
                    return;
                }
                TransLimitFundTranfer transLimitFundTranfer = new TransLimitFundTranfer();
                transLimitFundTranfer.setPlatform("Android");
                // Edit mode uses the stored bank id, because its spinner entry holds only a name.
                transLimitFundTranfer.setPayeeBankId(String.valueOf(getIntent().hasExtra("edit") ? scheduledPayment.getPayeeBankId() : bank.getId()));
                transLimitFundTranfer.setDeviceId(app.getPrefs().getDeviceId());
                transLimitFundTranfer.setTransactionType("FUND_TRANSFER");
                transLimitFundTranfer.setPayer(payerId);
                transLimitFundTranfer.setTxnCurrencyType(selectedCurrency.name());
                fetchTransactionLimits(transLimitFundTranfer);
            }
        }
    }

    // Turns a number given with the 855 country code into the local form starting with 0
    private String normalizeMobileNo(String number) {
        // Numbers of any length are accepted. For example,
        // "+85512345678" and "85512345678" both become "012345678", and "12345678" becomes
        // "012345678".
        if (number.startsWith("+855")) {
            number = "0" + number.substring(4);
        } else if (number.startsWith("855")) {
            number = "0" + number.substring(3);
        } else if (!number.startsWith("0")) {
            // A number that already starts with 0 is returned unchanged, so "012345678" stays
            // "012345678".
            number = "0" + number;
        }
        return number;
    }
}
