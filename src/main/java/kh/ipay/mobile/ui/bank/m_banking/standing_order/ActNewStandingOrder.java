/*
 * onCreate reads the edited order, builds the whole form in code, then starts two GET requests
 * that fill the account and bank spinners. The accounts and banks lists keep the same order as
 * their spinners, so a spinner position indexes straight into them. The two date strings change
 * only through setDate, and pickDate keeps new picks inside the allowed range. submit checks the
 * form, builds a StandingOreder from the selections and hands it to send, which picks PUT or POST.
 */
package kh.ipay.mobile.ui.bank.m_banking.standing_order;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import api.ResponseListener;
import app.schedule.Frequency;
import app.widget.AmountTextWatcher;
import device.DeviceInfo;
import dialog.DialogType;
import json.JsonMapper;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.standingorder.StandingOrderDetail;
import kh.ipay.mobile.models.standingorder.StandingOreder;
import kh.ipay.mobile.ui.common.ActCommon;
import network.RequestPriority;
import network.ResponseCode;

/**
 * Creates a standing order, or edits the one passed as the "so" extra: a repeated transfer from
 * one of the user's verified accounts to an account at a bank that offers standing orders, for an
 * amount, a frequency and a date range. Dates are sent as yyyy-MM-dd and the frequency as a
 * {@link Frequency} name. A new order is posted to the user's standing-order URL; an edit is put
 * to that URL plus "/&lt;reference&gt;". On success the screen closes and the list reloads.
 */
public class ActNewStandingOrder extends ActCommon {

    /**
     * One pattern both writes picked dates and parses them back, so the strings sent and the
     * strings checked always share a format.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Spinner positions are used as indices into this array, so the four frequency labels in
     * buildForm must stay in the enum's declaration order.
     */
    private static final Frequency[] FREQUENCIES = Frequency.values();

    /**
     * Holds only verified accounts, in spinner order; it is cleared and refilled on each load.
     */
    private final ArrayList<AssociatedBankAccount> accounts = new ArrayList<>();
    private final ArrayList<Bank> banks = new ArrayList<>();
    /**
     * Null for a new order; when set it decides the button text, the prefilled fields, the
     * preselected payer and PUT instead of POST.
     */
    private StandingOrderDetail editedOrder;
    private Spinner accountSpinner;
    private Spinner bankSpinner;
    private Spinner frequencySpinner;
    private EditText payeeAccountInput;
    private EditText amountInput;
    private TextView startDateText;
    private TextView endDateText;
    /**
     * Each holds a yyyy-MM-dd string, or null until a date is chosen; pickDate and submit read
     * these fields, not the label text.
     */
    private String startDate;
    private String endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before buildForm, which uses it for the button text and the prefill.
        editedOrder = (StandingOrderDetail) getIntent().getSerializableExtra("so");
        buildForm();
        setupActionBar(getString(R.string.standing_order), R.drawable.back, true, 0, false);
        // The requests start after the form exists because their callbacks put adapters on its
        // spinners.
        loadAccounts();
        loadBanks();
    }

    public boolean actionBarClick(View view) {
        // Only the left action-bar icon does anything, yet every click is reported as handled.
        if (view.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    private void buildForm() {
        // 16 dp converted to pixels for the current screen density.
        int padding = dp(16);
        ScrollView scroll = new ScrollView(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        scroll.addView(form);

        addLabel(form, R.string.from);
        accountSpinner = new Spinner(this);
        form.addView(accountSpinner);

        addLabel(form, R.string.to);
        bankSpinner = new Spinner(this);
        form.addView(bankSpinner);
        payeeAccountInput = new EditText(this);
        // Digits only; the chosen bank's own account pattern is checked later in submit.
        payeeAccountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(payeeAccountInput);

        addLabel(form, R.string.amount);
        amountInput = new EditText(this);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // submit passes this text through AmountTextWatcher.stripCommas before validating it.
        amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));
        form.addView(amountInput);

        addLabel(form, R.string.select_frequency);
        frequencySpinner = new Spinner(this);
        ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new String[]{
                getString(R.string.daily), getString(R.string.weekly), getString(R.string.monthly), getString(R.string.yearly)});
        frequencyAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        frequencySpinner.setAdapter(frequencyAdapter);
        // A new order starts on MONTHLY; this works only because the labels follow the enum order.
        frequencySpinner.setSelection(Frequency.MONTHLY.ordinal());
        form.addView(frequencySpinner);

        startDateText = addDateField(form, R.string.select_start_date, true);
        endDateText = addDateField(form, R.string.select_end_date, false);

        Button saveButton = new Button(this);
        saveButton.setText(editedOrder != null ? R.string.update : R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = padding;
        form.addView(saveButton, buttonParams);

        if (editedOrder != null) {
            payeeAccountInput.setText(editedOrder.getToAccountNo());
            amountInput.setText(editedOrder.getAmount());
            // Every value is checked and the last match wins; for example a stored "m" becomes "M"
            // and selects MONTHLY.
            for (Frequency frequency : FREQUENCIES) {
                // The list gives the frequency's first letter (D, W, M or Y).
                if (frequency.name().startsWith(editedOrder.getFrequency().toUpperCase())) {
                    frequencySpinner.setSelection(frequency.ordinal());
                }
            }
            // The stored dates go straight in, without the picker's range limits, so submit still
            // checks their order.
            setDate(true, editedOrder.getStartDate());
            setDate(false, editedOrder.getEndDate());
        }
        // The scroll view becomes the screen only after every field has been added and prefilled.
        setContentView(scroll);
    }

    private void addLabel(LinearLayout form, int text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setPadding(0, dp(12), 0, dp(4));
        form.addView(label);
    }

    private TextView addDateField(LinearLayout form, int hint, final boolean start) {
        TextView field = new TextView(this);
        field.setHint(hint);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        field.setPadding(0, dp(12), 0, dp(12));
        field.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(start);
            }
        });
        form.addView(field);
        return field;
    }

    private int dp(int value) {
        // The result is truncated to whole pixels; at a density of 2.0, dp(12) gives 24.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The only place the date strings change, so each field and its label always show the same
     * value.
     */
    private void setDate(boolean start, String date) {
        if (start) {
            startDate = date;
            startDateText.setText(date);
        } else {
            endDate = date;
            endDateText.setText(date);
        }
    }

    /** Dates can be picked from tomorrow on; the end date from the day after the start date. */
    private void pickDate(final boolean start) {
        // The end date needs a start date to work out its first allowed day.
        if (!start && startDate == null) {
            showError(getString(R.string.error), getString(R.string.select_start_date_first), DialogType.ERROR, getString(R.string.close));
            return;
        }
        // Tomorrow at the current time of day, the floor for a start date.
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.DAY_OF_MONTH, 1);
        if (!start) {
            // A parsed start is midnight of that day, so adding one day makes the next day the
            // first choice; a start on the 10th opens the end picker at the 11th. If the start
            // text does not parse, tomorrow stays the floor.
            Date from = parse(startDate);
            if (from != null) {
                earliest.setTime(from);
                earliest.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        Calendar shown = Calendar.getInstance();
        // Opens on the current pick if it is still allowed, otherwise on the earliest day; an
        // edited order whose start has already passed opens on tomorrow.
        Date current = parse(start ? startDate : endDate);
        shown.setTime(current != null && !current.before(earliest.getTime()) ? current : earliest.getTime());
        DatePickerDialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so they pass straight through;
                // only the date part is formatted.
                picked.set(year, month, dayOfMonth);
                // Locale.ENGLISH keeps the digits and layout the same on every device locale.
                // Picking a new start leaves an earlier end in place, so submit checks the order
                // again.
                setDate(start, new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(picked.getTime()));
            }
        }, shown.get(Calendar.YEAR), shown.get(Calendar.MONTH), shown.get(Calendar.DAY_OF_MONTH));
        // Days before the floor are disabled in the picker itself.
        picker.getDatePicker().setMinDate(earliest.getTimeInMillis());
        picker.show();
    }

    /**
     * Returns null for a missing or unparseable string; callers then skip checks that need a real
     * date.
     */
    private static Date parse(String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The user's verified accounts, the default one first selected; the edited order's payer when editing. */
    private void loadAccounts() {
        // Built from session parts around the customer id.
        String url = app.getSession().getAccountsUrlPrefix() + app.getSession().getCustomerId() + app.getSession().getAccountsUrlSuffix();
        showProgress(true);
        app.getApiClient(this).sendGet(null, url, DeviceInfo.getDeviceId(this), new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpStatus) {
                showProgress(false);
                // Any status other than 200 shows a generic error without reading the body.
                if (httpStatus != 200) {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    return;
                }
                JsonMapper mapper = new JsonMapper();
                try {
                    IpayResponseArray array = mapper.fromJson(response, IpayResponseArray.class);
                    // responseObject is turned back into text and read as a JSONArray so each
                    // element can be mapped on its own.
                    JSONArray json = new JSONArray(array.getResponseObject().toString());
                    accounts.clear();
                    ArrayList<String> names = new ArrayList<>();
                    // Stays 0 when nothing matches, which selects the first verified account.
                    int selected = 0;
                    for (int i = 0; i < json.length(); i++) {
                        AssociatedBankAccount account = mapper.fromJson(json.get(i).toString(), AssociatedBankAccount.class);
                        // Unverified accounts are skipped before adding, which keeps list index
                        // and spinner position equal.
                        if (!"Y".equalsIgnoreCase(account.getIsVerified())) {
                            continue;
                        }
                        accounts.add(account);
                        // The label is the nickname, or the account number when there is no
                        // nickname.
                        names.add(account.getNickname() != null ? account.getNickname() : account.getAccountNo());
                        // When editing, the payer is found by UPID; otherwise the default account
                        // is chosen. With several matches the last one is selected.
                        boolean isPayer = editedOrder != null
                                ? account.getUpid() != null && account.getUpid().equals(editedOrder.getPayer())
                                : "Y".equalsIgnoreCase(account.getIsDefault());
                        if (isPayer) {
                            selected = accounts.size() - 1;
                        }
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ActNewStandingOrder.this, android.R.layout.simple_spinner_item, names);
                    adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    accountSpinner.setAdapter(adapter);
                    // An empty spinner has nothing to select.
                    if (!accounts.isEmpty()) {
                        accountSpinner.setSelection(selected);
                    }
                } catch (Exception e) {
                    // Any failure while mapping, such as a missing responseObject, is shown
                    // through showServerError.
                    showServerError(mapper, response);
                }
            }
        });
    }

    /** The banks that accept standing orders. */
    private void loadBanks() {
        showProgress(true);
        app.getApiClient(this).sendGet(null, app.getEndpoints().getBanksUrl(), DeviceInfo.getDeviceId(this), new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpStatus) {
                showProgress(false);
                if (httpStatus != 200) {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    return;
                }
                JsonMapper mapper = new JsonMapper();
                try {
                    IpayResponseArray array = mapper.fromJson(response, IpayResponseArray.class);
                    JSONArray json = new JSONArray(array.getResponseObject().toString());
                    banks.clear();
                    ArrayList<String> names = new ArrayList<>();
                    for (int i = 0; i < json.length(); i++) {
                        Bank bank = mapper.fromJson(json.get(i).toString(), Bank.class);
                        // Only an explicit "N" in any case excludes a bank; a null or other value
                        // keeps it.
                        if ("N".equalsIgnoreCase(bank.getStandingOrderEnabled())) {
                            continue;
                        }
                        banks.add(bank);
                        names.add(bank.getName());
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(ActNewStandingOrder.this, android.R.layout.simple_spinner_item, names);
                    adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    bankSpinner.setAdapter(adapter);
                } catch (Exception e) {
                    showServerError(mapper, response);
                }
            }
        });
    }

    /** Checks the form in screen order and shows the first problem. */
    private void submit() {
        int accountAt = accountSpinner.getSelectedItemPosition();
        // INVALID_POSITION covers an empty spinner; the size check covers a position the accounts
        // list cannot index.
        if (accountAt == AdapterView.INVALID_POSITION || accountAt >= accounts.size()) {
            showError(getString(R.string.error), getString(R.string.no_verified_accounts), DialogType.ERROR, getString(R.string.close));
            return;
        }
        int bankAt = bankSpinner.getSelectedItemPosition();
        String payeeAccount = payeeAccountInput.getText().toString().trim();
        // A missing bank and an empty account number share one message.
        if (bankAt == AdapterView.INVALID_POSITION || bankAt >= banks.size() || payeeAccount.isEmpty()) {
            showError(getString(R.string.error), getString(R.string.account_no_required), DialogType.ERROR, getString(R.string.close));
            return;
        }
        String pattern = banks.get(bankAt).getAccountRegexPattern();
        // String.matches needs the whole number to match; with a pattern of \d{10}, nine digits
        // are rejected. A null or empty pattern skips this check.
        if (pattern != null && !pattern.isEmpty() && !payeeAccount.matches(pattern)) {
            showError(getString(R.string.error), getString(R.string.invalid_acc_number), DialogType.ERROR, getString(R.string.close));
            return;
        }
        // The stripped text is what gets sent; the parsed number is only used for the checks
        // below.
        String amount = AmountTextWatcher.stripCommas(amountInput.getText().toString().trim());
        double value;
        try {
            // "" gives 0, "12.5" gives 12.5, and unparseable text gives -1.
            value = amount.isEmpty() ? 0 : Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            value = -1;
        }
        // Empty input is checked first so it gets its own message, even though it parsed as 0.
        if (amount.isEmpty()) {
            showError(getString(R.string.error), getString(R.string.please_enter_amount), DialogType.ERROR, getString(R.string.close));
            return;
        }
        // Both "0" and unparseable input (-1) end here.
        if (value <= 0) {
            showError(getString(R.string.error), getString(R.string.invalid_amount), DialogType.ERROR, getString(R.string.close));
            return;
        }
        if (startDate == null) {
            showError(getString(R.string.error), getString(R.string.select_start_date), DialogType.ERROR, getString(R.string.close));
            return;
        }
        if (endDate == null) {
            showError(getString(R.string.error), getString(R.string.select_end_date), DialogType.ERROR, getString(R.string.close));
            return;
        }
        // Equal strings are rejected before any parsing.
        if (startDate.equals(endDate)) {
            showError(getString(R.string.error), getString(R.string.start_date_end_date_same), DialogType.ERROR, getString(R.string.close));
            return;
        }
        Date from = parse(startDate), to = parse(endDate);
        // If either date fails to parse, this order check is skipped.
        if (from != null && to != null && from.after(to)) {
            showError(getString(R.string.error), getString(R.string.start_date_after_end_date), DialogType.ERROR, getString(R.string.close));
            return;
        }

        // accountAt and bankAt were both bounds-checked above, so these lookups cannot fail.
        AssociatedBankAccount payer = accounts.get(accountAt);
        StandingOreder order = new StandingOreder();
        order.setPayer(payer.getUpid());
        order.setPayeeBankId(banks.get(bankAt).getId());
        order.setPayeeAccountNo(payeeAccount);
        order.setAmount(amount);
        // The form has no currency field; the payer account's currency is used.
        order.setCurrencyType(payer.getCurrencyType());
        // The spinner position picks the enum, and its name is what is sent.
        order.setFrequency(FREQUENCIES[frequencySpinner.getSelectedItemPosition()].name());
        order.setStartDate(startDate);
        order.setEndDate(endDate);
        send(order);
    }

    private void send(StandingOreder order) {
        // Base URL for the user's orders; an edit appends the order's reference.
        String url = app.getSession().getStandingOrdersUrl(app.getSession().getUserId());
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int httpStatus) {
                showProgress(false);
                if (httpStatus != 200) {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    return;
                }
                JsonMapper mapper = new JsonMapper();
                // Only a success response code closes the screen; any other code shows the
                // server's error and keeps the form open.
                IpayResponseObject object = mapper.fromJson(response, IpayResponseObject.class);
                if (ResponseCode.success.matches(object.getResponseCode())) {
                    finish();
                } else {
                    showServerError(mapper, response);
                }
            }
        };
        // The listener hides the progress indicator on every path it handles.
        showProgress(true);
        if (editedOrder != null) {
            // An edit is sent with PUT to that order's URL, while a new order is sent with POST to
            // the base URL.
            app.getApiClient(this).put(order, url + "/" + editedOrder.getStoReference(), DeviceInfo.getDeviceId(this), listener, RequestPriority.NORMAL);
        } else {
            app.getApiClient(this).post(order, url, DeviceInfo.getDeviceId(this), listener, RequestPriority.NORMAL);
        }
    }
}
