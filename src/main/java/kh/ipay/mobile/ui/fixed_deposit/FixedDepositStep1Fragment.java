/*
 * Runs the first step of opening a fixed deposit. It loads the user's eligible bank accounts, the
 * available terms and the server's effective date, then collects currency, principal amount, term,
 * maturity handling and interest payout. Every choice is written straight into the host activity's
 * shared request object, and each input listener ends by calling fetchInterest for a live quote.
 * That call first runs validateInputs silently, so no calculation is requested until an amount
 * within the loaded limits, a real term and a payout option are all present. The three startup
 * requests finish in any order, so each handler works from whatever the others have already set.
 * Pressing Next validates with messages, marks step one complete and stops onResume from
 * re-applying saved selections.
 */
package kh.ipay.mobile.ui.fixed_deposit;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import adapter.ReasonAdapter;
import api.ResponseListener;
import app.util.AmountFormatter;
import app.util.DateFormats;
import app.widget.AmountTextWatcher;
import device.DeviceInfo;
import dialog.DialogType;
import com.google.gson.Gson;
import listener.AmountChangeListener;
import network.RequestPriority;
import network.ResponseCode;
import androidx.core.content.ContextCompat;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.BankAccount;
import kh.ipay.mobile.models.bank.FdPrincipleMinMaxAmount;
import kh.ipay.mobile.models.fixed_deposit.EffectiveDateRequest;
import kh.ipay.mobile.models.fixed_deposit.EffectiveDateResponse;
import kh.ipay.mobile.models.fixed_deposit.FixedDepositInterestResponse;
import kh.ipay.mobile.models.fixed_deposit.FixedDepositRequest;
import kh.ipay.mobile.models.fixed_deposit.FixedDepositTerms;
import kh.ipay.mobile.models.payment.TransactionLimits;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;

import org.json.JSONArray;

public class FixedDepositStep1Fragment extends Fragment {
    private Spinner accountSpinner, termSpinner;
    private RadioGroup maturityGroup, interestGroup;
    private RadioButton rolloverPrincipalButton, atMaturityButton, maturityInterestButton, monthlyInterestButton, rolloverPrincipalInterestButton;
    private TextView usdButton, khrButton, thbButton, interestRateView, interestTaxView, maturityDateText, maturityDateView, effectiveDateView;
    private ImageView effectiveDateIcon;
    private EditText amountField;
    private Button nextButton;
    private ActOpenFixedDeposit activity;
    /**
     * Reused by updateMaturityDate for month arithmetic in the device's default time zone.
     */
    private Calendar calendar;
    private LinearLayout interestLayout;
    /**
     * Holds the filtered accounts in the same order as the account spinner labels, so a spinner
     * position indexes this list directly.
     */
    private ArrayList<BankAccount> bankAccounts;
    /**
     * Parsed terms in spinner order; the spinner has one extra trailing select-term entry with no
     * matching element here.
     */
    private ArrayList<FixedDepositTerms> fdTerms;
    /**
     * The raw minimum and maximum principal strings from the limits response are compared
     * numerically in validateInputs, and the label pair holds the same values formatted for hint
     * and error text. Both stay null until the first successful limits response, and while they
     * are null every validation fails.
     */
    String maxAmount, minAmount, maxAmountLabel, minAmountLabel;
    /**
     * currency holds the selected code (KHR, USD or THB) and drives the buttons, input type and
     * request; amountHint is the text restored when the empty amount field gains focus.
     */
    private String currency, amountHint;
    /**
     * Cleared once Next succeeds, so onResume no longer overwrites the fields from the request
     * when this fragment is shown again.
     */
    private boolean restoreOnResume = true;

    /**
     * Binding must come before setupListeners, and both must come before the loads, because the
     * response handlers write to the views and their spinner selections fire the listeners. Each
     * of the three loads shows the progress indicator and returns at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_open_fd_step1, container, false);

        // getActivity is cast without a check, so this fragment only works inside
        // ActOpenFixedDeposit; any other host throws ClassCastException here.
        activity = (ActOpenFixedDeposit) getActivity();
        calendar = Calendar.getInstance(TimeZone.getDefault());
        bindViews(view);
        setupListeners();
        loadBankAccounts();
        loadTerms();
        fetchEffectiveDate();
        return view;
    }

    /**
     * Each id must exist in the inflated layout, otherwise findViewById returns null and the first
     * use of that field throws.
     */
    private void bindViews(View view) {
        accountSpinner = view.findViewById(R.id.spnSelectedAccount);
        khrButton = view.findViewById(R.id.btnKHR);
        usdButton = view.findViewById(R.id.btnUSD);
        thbButton = view.findViewById(R.id.btnTHB);
        termSpinner = view.findViewById(R.id.spnTerm);
        maturityGroup = view.findViewById(R.id.rgMaturity);
        interestGroup = view.findViewById(R.id.rgInterest);
        rolloverPrincipalButton = view.findViewById(R.id.rbRolloverP);
        rolloverPrincipalInterestButton = view.findViewById(R.id.rbRolloverPI);
        atMaturityButton = view.findViewById(R.id.rbAtMaturity);
        maturityInterestButton = view.findViewById(R.id.rbMaturity);
        monthlyInterestButton = view.findViewById(R.id.rbMonthly);
        maturityDateView = view.findViewById(R.id.tvMaturityDate);
        effectiveDateIcon = view.findViewById(R.id.ivEffectiveDate);
        amountField = view.findViewById(R.id.etAmountFDPrinciple);
        effectiveDateView = view.findViewById(R.id.etEffectiveDate);
        maturityDateText = view.findViewById(R.id.etMaturityDate);
        interestLayout = view.findViewById(R.id.lytInterest);
        interestRateView = view.findViewById(R.id.tvIntRate);
        interestTaxView = view.findViewById(R.id.tvIntTax);
        nextButton = view.findViewById(R.id.btnNext);
    }

    /**
     * Each input writes its value into activity.request and then asks for a new quote. The radio
     * listeners act only when their button becomes checked, because a button being unchecked also
     * reports to its listener.
     */
    private void setupListeners() {
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes bankAccounts directly because loadBankAccounts adds each
                // account and its label together, in the same order. The chosen account's currency
                // then drives updateCurrency, which refetches limits and the quote.
                BankAccount ba = bankAccounts.get(position);
                activity.bankAccount = ba;
                activity.request.setPayer(ba.getUpId());
                currency = ba.getCurrency();
                updateCurrency();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        amountField.addTextChangedListener(new AmountTextWatcher(amountField, new AmountChangeListener() {
            @Override
            public void onAmountChanged() {
                // The stored amount changes whenever the field is not empty. The quote is still
                // attempted on every change and is skipped unless all inputs validate.
                if (!activity.isEmptyEditText(amountField)) {
                    // Commas added by the formatting watcher are removed before storing, so a
                    // shown 1,250.75 is stored as 1250.75.
                    activity.request.setAmount(AmountTextWatcher.stripCommas(activity.getEditTextValue(amountField)));
                }
                fetchInterest();
            }
        }));

        // Shows the limits hint only while the field is focused and empty and clears it otherwise,
        // so the hint never sits beside typed digits.
        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && activity.isEmptyEditText(amountField)) {
                    amountField.setHint(amountHint);
                    amountField.setHintTextColor(ContextCompat.getColor(activity, R.color.hint_color));
                } else {
                    amountField.setHint("");
                }
            }
        });

        khrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A currency button overrides the selected account's currency; updateCurrency
                // repaints all three buttons and reloads limits for the new code.
                currency = "KHR";
                updateCurrency();
            }
        });

        usdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currency = "USD";
                updateCurrency();
            }
        });

        thbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currency = "THB";
                updateCurrency();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the silent checks made before each quote, passing true here shows a field
                // error or dialog for the first failing input.
                if (validateInputs(true)) {
                    // Set before switching steps so onResume does not restore older request values
                    // over this fragment's fields when it returns.
                    restoreOnResume = false;
                    activity.stepOneCompleted = true;
                    activity.showStep(2);
                }
            }
        });

        termSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The trailing select-term entry has no element in fdTerms, so it is excluded
                // before indexing. Selecting it leaves the previous term in the request, but the
                // quote is still skipped because validateInputs checks the label.
                if (!termSpinner.getSelectedItem().toString().equals(getString(R.string.select_term))) {
                    activity.request.setTerm(fdTerms.get(position).getTerm());
                    updateMaturityDate();
                }
                // Called for every selection, including the placeholder, because validateInputs
                // decides whether a quote is possible.
                fetchInterest();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rolloverPrincipalButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Principal-only rollover keeps the interest payout group visible, so an
                    // interest type must still be chosen for validation to pass.
                    activity.request.setMaturityType("ROLLOVER");
                    interestLayout.setVisibility(View.VISIBLE);
                    fetchInterest();
                }
            }
        });

        rolloverPrincipalInterestButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Rolling over principal and interest has no separate payout, so the pay type
                    // is cleared and its group hidden; validateInputs accepts this button without
                    // any interest choice.
                    activity.request.setMaturityType("ROLLOVER-PI");
                    activity.request.setInterestPayType("");
                    interestLayout.setVisibility(View.GONE);
                    fetchInterest();
                }
            }
        });

        atMaturityButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Shows the payout group again in case ROLLOVER-PI had hidden it, matching the
                    // principal rollover case.
                    activity.request.setMaturityType("MATURITY");
                    interestLayout.setVisibility(View.VISIBLE);
                    fetchInterest();
                }
            }
        });

        maturityInterestButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Payout choices only change interestPayType; they let validation pass only
                    // together with a valid amount and term.
                    activity.request.setInterestPayType("MATURITY");
                    fetchInterest();
                }
            }
        });

        monthlyInterestButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    activity.request.setInterestPayType("MONTHLY");
                    fetchInterest();
                }
            }
        });
    }

    /**
     * Only the button matching currency stays enabled and gets the selected colour and background;
     * the other two are disabled with the plain look. Each known code starts an asynchronous
     * limits request, sets the amount keyboard and writes the request's currency before a quote is
     * tried.
     */
    private void updateCurrency() {
        khrButton.setEnabled("KHR".equals(currency));
        usdButton.setEnabled("USD".equals(currency));
        thbButton.setEnabled("THB".equals(currency));
        khrButton.setTextColor(getResources().getColor("KHR".equals(currency) ? R.color.white : R.color.black));
        usdButton.setTextColor(getResources().getColor("USD".equals(currency) ? R.color.white : R.color.black));
        thbButton.setTextColor(getResources().getColor("THB".equals(currency) ? R.color.white : R.color.black));
        khrButton.setBackground(ContextCompat.getDrawable(activity, "KHR".equals(currency) ? R.drawable.btn_grey_selected : R.drawable.btn_grey));
        usdButton.setBackground(ContextCompat.getDrawable(activity, "USD".equals(currency) ? R.drawable.btn_grey_selected : R.drawable.btn_grey));
        thbButton.setBackground(ContextCompat.getDrawable(activity, "THB".equals(currency) ? R.drawable.btn_grey_selected : R.drawable.btn_grey));

        switch (currency) {
            case "KHR":
                fetchTransactionLimits("KHR");
                // KHR accepts whole numbers only, while USD and THB also allow a decimal point and
                // a sign.
                amountField.setInputType(InputType.TYPE_CLASS_NUMBER);
                amountField.setEnabled(true);
                activity.request.setCurrencyType("KHR");
                break;
            case "USD":
                fetchTransactionLimits("USD");
                amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                amountField.setEnabled(true);
                activity.request.setCurrencyType("USD");
                break;
            case "THB":
                fetchTransactionLimits("THB");
                amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                amountField.setEnabled(true);
                activity.request.setCurrencyType("THB");
                break;
            // Any other code disables amount entry, shows the generic amount hint if the field is
            // focused, and returns without trying a quote.
            default:
                amountHint = getString(R.string.amount);
                if (amountField.hasFocus())
                    amountField.setHint(amountHint);
                amountField.setEnabled(false);
                return;
        }
        // This runs before the limits request just started has answered, so validation compares
        // against the limits already stored, which may belong to the previous currency or be
        // absent.
        fetchInterest();
    }

    /**
     * Fetches the term list, fills fdTerms and the term spinner, and reselects the term already
     * held in the request. A 200 response without a success code is ignored, and any other HTTP
     * status only hides the progress indicator.
     */
    private void loadTerms() {
        String url = activity.app.getSession().getFdTermsUrl();
        String deviceId = DeviceInfo.getDeviceHeader(activity);
        activity.showProgress(true);

        activity.app.getService(activity).fetch(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseStr, int code) {
                activity.showProgress(false);
                if (code == 200) {
                    Gson mapper = new Gson();
                    try {
                        List<String> terms = new ArrayList<>();
                        IpayResponseArray response = mapper.fromJson(responseStr, IpayResponseArray.class);
                        if (ResponseCode.success.matches(response.getResponseCode())) {
                            JSONArray accounts = new JSONArray(response.getResponseObject().toString());
                            fdTerms = new ArrayList<>();
                            // A term already in the request means the user is coming back to this
                            // step, so its entry is reselected instead of the placeholder.
                            boolean showSelectedAccountAndTerm = !activity.isBlank(activity.request.getTerm());
                            int selectedIndex = 0;

                            for (int i = 0; i < accounts.length(); i++) {
                                FixedDepositTerms account = mapper.fromJson(accounts.get(i).toString(), FixedDepositTerms.class);
                                fdTerms.add(account);
                                // Labels keep only the digits of the description, so 12 Months
                                // becomes 12; updateMaturityDate later parses this label as the
                                // month count.
                                terms.add(account.getTermDesc().replaceAll("[^\\d]", ""));

                                if (showSelectedAccountAndTerm) {
                                    String term = activity.request.getTerm();

                                    if (account.getTerm().equals(term)) {
                                        // The index into terms matches the fdTerms index here. If
                                        // the saved term is not in the list it stays 0, and the
                                        // first term is selected.
                                        selectedIndex = terms.size() - 1;
                                    }
                                }
                            }
                            if (terms.size() > 0) {
                                // The "select term" entry is appended last and selected by default
                                terms.add(activity.getString(R.string.select_term));
                                ReasonAdapter termsArrayAdapter = new ReasonAdapter(activity, R.layout.custom_dropdown_item, terms);
                                termSpinner.setAdapter(termsArrayAdapter);
                                // When a saved term exists the selection is replaced just below;
                                // the resulting selection event reaches the term listener, which
                                // updates the request and maturity date.
                                termSpinner.setSelection(termsArrayAdapter.getCount());

                                if (showSelectedAccountAndTerm) {
                                    termSpinner.setSelection(selectedIndex);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while parsing or filling the list, including JSON errors,
                        // re-reads the same body as an error object. Code 504 gives the connection
                        // dialog; otherwise the server's message is shown, or a generic server
                        // error when it has none.
                        e.printStackTrace();
                        IpayResponseObject wrapper = mapper.fromJson(responseStr, IpayResponseObject.class);
                        IpayError error = mapper.fromJson(wrapper.getResponseObject().toString(), IpayError.class);

                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
                        } else if (error.getErrorMessage() != null) {
                            activity.showError(activity.getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, activity.getString(R.string.close));
                        } else {
                            activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the user's accounts, keeps only the eligible ones and fills the account spinner,
     * preferring the account already chosen in the request over the default one. The resulting
     * selection fires the account listener, which sets the payer and currency for the rest of the
     * form.
     */
    private void loadBankAccounts() {
        String url = activity.app.getSession().buildAccountsUrl(false,false);
        String deviceId = DeviceInfo.getDeviceHeader(activity);
        activity.showProgress(true);

        activity.app.getService(activity).fetch(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseStr, int code) {
                activity.showProgress(false);

                if (code == 200) {
                    Gson mapper = new Gson();
                    try {
                        List<String> accountNumbers = new ArrayList<>();
                        IpayResponseArray response = mapper.fromJson(responseStr, IpayResponseArray.class);
                        if (ResponseCode.success.matches(response.getResponseCode())) {
                            JSONArray accounts = new JSONArray(response.getResponseObject().toString());
                            int selectedIndex = 0;
                            bankAccounts = new ArrayList<>();
                            boolean showSelectedAccountAndTerm = !activity.isBlank(activity.request.getPayer());
                            int payerIndex = 0;

                            for (int i = 0; i < accounts.length(); i++) {
                                BankAccount account = mapper.fromJson(accounts.get(i).toString(), BankAccount.class);
                                // An account is kept when it is verified and either isDba is N, or
                                // isDba is Y with fullKycStatus A; every flag compares
                                // case-insensitively.
                                if (account.getIsVerified().equalsIgnoreCase("Y")) {
                                    if ("N".equalsIgnoreCase(account.getIsDba()) || ("Y".equalsIgnoreCase(account.getIsDba()) && "A".equalsIgnoreCase(account.getFullKycStatus()))) {
                                        bankAccounts.add(account);

                                        if (account.getNickname() == null) {
                                            // Accounts without a nickname still appear, under a
                                            // fixed placeholder label, so the label list stays
                                            // aligned with bankAccounts.
                                            accountNumbers.add("No nickname");
                                        } else {
                                            accountNumbers.add(account.getNickname());
                                        }

                                        if (account.getIsDefault().equalsIgnoreCase("Y")) {
                                            // Gives this account's position in the filtered list,
                                            // the same as its label's position. If several
                                            // accounts are default the last one wins, and with
                                            // none the first entry is used.
                                            selectedIndex = bankAccounts.indexOf(account);
                                        }

                                        if (showSelectedAccountAndTerm) {
                                            String payerName = activity.request.getPayer();

                                            if (payerName.equals(account.getUpId())) {
                                                // payerIndex comes from accountNumbers and so
                                                // matches the spinner position; it stays 0 if the
                                                // saved payer is no longer among the eligible
                                                // accounts.
                                                payerIndex = accountNumbers.size() - 1;
                                            }
                                        }
                                    }
                                }
                            }
                            if (accountNumbers.size() > 0) {
                                ArrayAdapter<String> adapter1 = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, accountNumbers);
                                adapter1.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                                accountSpinner.setAdapter(adapter1);
                                accountSpinner.setSelection(selectedIndex);

                                if (showSelectedAccountAndTerm) {
                                    // Replaces the default choice with the saved payer.
                                    accountSpinner.setSelection(payerIndex);
                                }
                            } else {
                                // Accounts loaded but none passed the filter, so an error dialog
                                // with code 1061 is shown and the spinner stays empty; payer and
                                // currency are then never set.
                                activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.no_valid_acc), DialogType.ERROR, 1061, activity.getString(R.string.close));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        //Get Error Message
                        IpayResponseObject wrapper = mapper.fromJson(responseStr, IpayResponseObject.class);
                        IpayError error = mapper.fromJson(wrapper.getResponseObject().toString(), IpayError.class);

                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
                        } else if (error.getErrorMessage() != null) {
                            activity.showError(activity.getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, activity.getString(R.string.close));
                        } else {
                            activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the server for its system date, shows it as dd-MM-yyyy and stores its date part in the
     * request; the request is sent with a null branch code.
     */
    private void fetchEffectiveDate() {
        EffectiveDateRequest req = new EffectiveDateRequest();
        req.setBranchCode(null);
        String url = activity.app.getSession().getEffectiveDateUrl();
        String deviceId = DeviceInfo.getDeviceHeader(activity);
        activity.showProgress(true);

        activity.app.getService(activity).send(req, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseStr, int code) {
                activity.showProgress(false);
                if (code == 200) {
                    Gson mapper = new Gson();
                    IpayResponseObject response = mapper.fromJson(responseStr, IpayResponseObject.class);
                    boolean success = ResponseCode.success.matches(response.getResponseCode());
                    String object = response.getResponseObject().toString();

                    if (success) {
                        EffectiveDateResponse res = mapper.fromJson(object, EffectiveDateResponse.class);
                        effectiveDateView.setText(DateFormats.convertDatePattern("yyyy-MM-dd", "dd-MM-yyyy", res.getSystemDate()));
                        // Parses the system date as a full timestamp with an offset and keeps only
                        // its yyyy-MM-dd calendar date for the request.
                        String newEffectiveDate = DateFormats.reformatDate(res.getSystemDate(), "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd");
                        // Effective date at midnight, UTC+7
                        activity.request.setEffectiveDate(newEffectiveDate + "T00:00:00+0700");
                        // A term may have been picked before this response arrived, when
                        // updateMaturityDate had no effective date to work from, so the maturity
                        // date is computed again now. The null check covers the case where terms
                        // have not loaded yet.
                        if (termSpinner.getSelectedItem() != null && !termSpinner.getSelectedItem().toString().equals(activity.getString(R.string.select_term))) {
                            updateMaturityDate();
                        }
                        fetchInterest();
                    } else {
                        // Code 504 shows the connection dialog; otherwise the server message, or a
                        // generic error, is shown. Non-200 HTTP statuses only hide progress.
                        IpayError errorResponse = mapper.fromJson(object, IpayError.class);
                        if (errorResponse.getErrorCode().equalsIgnoreCase("504")) {
                            activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
                        } else {
                            activity.showError(activity.getString(R.string.error), errorResponse.getErrorMessage() != null ? errorResponse.getErrorMessage() : activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Requests a calculation only when silent validation passes. It copies the current request
     * fields into a fresh request with blank credit accounts, the session device id and option
     * CALCULATE. A success fills the rate and net interest views; nothing here clears them when
     * later input fails validation, so they keep the last quote.
     */
    private void fetchInterest() {
        // Silent validation still moves focus to the amount field or the interest group when those
        // inputs fail, so a quote attempt from any listener can shift focus.
        if (validateInputs(false)) {
            FixedDepositRequest req = new FixedDepositRequest();
            req.setPayer(activity.request.getPayer());
            req.setAmount(activity.request.getAmount());
            req.setCurrencyType(activity.request.getCurrencyType());
            req.setEffectiveDate(activity.request.getEffectiveDate());
            req.setTerm(activity.request.getTerm());
            req.setMaturityType(activity.request.getMaturityType());
            req.setInterestPayType(activity.request.getInterestPayType());
            req.setPrincipalCreditAccount("");
            req.setInterestCreditAccount("");
            req.setDeviceId(activity.app.getSession().getDeviceId());
            req.setOption("CALCULATE");
            String url = activity.app.getSession().getFdCalculationUrl();
            String deviceId = DeviceInfo.getDeviceHeader(activity);
            activity.showProgress(true);

            activity.app.getService(activity).send(req, url, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String responseStr, int code) {
                    activity.showProgress(false);

                    // 200, 201 and 202 all count as a delivered body here. Any other status shows
                    // the generic server error, unlike the other loaders, which stay silent.
                    if (code == 200 || code == 201 || code == 202) {
                        Gson mapper = new Gson();
                        IpayResponseObject response = mapper.fromJson(responseStr, IpayResponseObject.class);
                        boolean success = ResponseCode.success.matches(response.getResponseCode());
                        String object = response.getResponseObject().toString();

                        if (success) {
                            FixedDepositInterestResponse res = mapper.fromJson(object, FixedDepositInterestResponse.class);
                            interestRateView.setText(res.getRate());
                            interestTaxView.setText(formatNetInterest(res.getNetInterest()));
                        } else {
                            IpayError errorResponse = mapper.fromJson(object, IpayError.class);
                            if (errorResponse.getErrorCode().equalsIgnoreCase("504")) {
                                activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
                            } else if (errorResponse.getErrorMessage() != null) {
                                activity.showError(activity.getString(R.string.error), errorResponse.getErrorMessage(), DialogType.ERROR, activity.getString(R.string.close));
                            } else {
                                activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                            }
                        }
                    } else {
                        activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                    }
                }
            }, RequestPriority.NORMAL);
        }
    }

    /**
     * Expects a currency code and an amount separated by a single space, such as USD 1234.5. It
     * returns the code unchanged followed by the amount passed through AmountFormatter, and drops
     * any token after the second.
     */
    private String formatNetInterest(String interest) {
        String[] parts = interest.split(" ");

        return parts[0] + " " + AmountFormatter.formatAmount(parts[1]);
    }

    /**
     * Loads the per-transaction minimum and maximum for fixed deposits in the given currency for
     * the current payer. The parameter shadows the currency field, so the hint built in the
     * callback uses the currency this request was made for, even if the user has switched since.
     */
    private void fetchTransactionLimits(String currency){
        FdPrincipleMinMaxAmount req = new FdPrincipleMinMaxAmount();
        req.setPayer(activity.request.getPayer());
        req.setTransactionType("FIXED_DEPOSIT");
        req.setTxnCurrencyType(currency);

        activity.app.getSession().resetState();
        String url = activity.app.getSession().getFdTransactionLimitsUrl();
        String deviceId = DeviceInfo.getDeviceHeader(activity);
        activity.showProgress(true);

        activity.app.getService(activity).send(req, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                activity.showProgress(false);

                if (statusCode == 200) {
                    Gson mapper = new Gson();

                    IpayResponseObject ipayResponse = mapper.fromJson(response, IpayResponseObject.class);
                    boolean isValid = ResponseCode.success.matches(ipayResponse.getResponseCode());
                    String responseObject = ipayResponse.getResponseObject().toString();

                    if (isValid) {
                        TransactionLimits limits = mapper.fromJson(responseObject, TransactionLimits.class);
                        // Raw strings are kept for numeric comparison in validateInputs, separate
                        // from the formatted labels.
                        minAmount = limits.getMin_per_transaction_amount();
                        maxAmount = limits.getMax_per_transaction_amount();
                        Formatter fmt = new Formatter(new StringBuilder(), Locale.US);
                        // In Locale.US, %(,.2f adds thousands commas, fixes two decimals and wraps
                        // negatives in parentheses, so 50000 becomes 50,000.00 and the hint reads
                        // like USD 100.00 - USD 50,000.00.
                        minAmountLabel = String.valueOf(fmt.format("%(,.2f", Double.parseDouble(limits.getMin_per_transaction_amount())));
                        fmt = new Formatter(new StringBuilder(), Locale.US);
                        maxAmountLabel = String.valueOf(fmt.format("%(,.2f", Double.parseDouble(limits.getMax_per_transaction_amount())));
                        amountHint = currency + " " + minAmountLabel + " - " + currency + " " + maxAmountLabel;
                        amountField.setHint(amountHint);
                        // A focus listener that restores the hint is added only when the field has
                        // none.
                        if(amountField.getOnFocusChangeListener() == null){
                            amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (hasFocus && activity.isEmptyEditText(amountField)) {
                                        amountField.setHint(amountHint);
                                        amountField.setHintTextColor(ContextCompat.getColor(activity, R.color.hint_color));
                                    }
                                }
                            });
                        }
                    } else {
                        // A failed limit lookup shows a dialog only for error code 504; otherwise
                        // it is silent and any previously loaded limits stay in place.
                        IpayError error = mapper.fromJson(responseObject, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Re-applies the request's saved amount, maturity type and interest type each time the
     * fragment resumes, until Next has been pressed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (restoreOnResume) restoreSelections();
    }

    /**
     * Setting the amount text and checking radio buttons fires their listeners, so each restore
     * also writes back into the request and triggers quote attempts. With an empty request,
     * principal rollover is checked and its listener stores ROLLOVER. Then, because the pay type
     * is blank and the type is not ROLLOVER-PI, interest at maturity is checked and stores
     * MATURITY.
     */
    private void restoreSelections() {
        if (!activity.isBlank(activity.request.getAmount()))
            amountField.setText(AmountFormatter.formatAmount(activity.request.getAmount()));

        if (!activity.isBlank(activity.request.getMaturityType())) {
            String type = activity.request.getMaturityType();

            // An unrecognised stored type checks no button, leaving the interest group's
            // visibility as it was.
            switch (type) {
                case "ROLLOVER":
                    rolloverPrincipalButton.setChecked(true);
                    break;
                case "ROLLOVER-PI":
                    rolloverPrincipalInterestButton.setChecked(true);
                    break;
                case "MATURITY":
                    atMaturityButton.setChecked(true);
                    break;
            }
        } else {
            rolloverPrincipalButton.setChecked(true);
        }

        if (!activity.isBlank(activity.request.getInterestPayType())) {
            String type = activity.request.getInterestPayType();

            switch (type) {
                case "MATURITY":
                    maturityInterestButton.setChecked(true);
                    break;
                case "MONTHLY":
                    monthlyInterestButton.setChecked(true);
                    break;
            }
        } else if (!"ROLLOVER-PI".equals(activity.request.getMaturityType())) {
            maturityInterestButton.setChecked(true);
        }
    }

    /**
     * Adds the selected term's months to the displayed effective date and shows the result as
     * dd-MM-yyyy. Calendar.add clamps the day to the end of a shorter month, so an effective date
     * on day 31 with a term landing in a 30-day month gives day 30. Nothing changes when the
     * effective date is empty or cannot be parsed.
     */
    private void updateMaturityDate() {
        if (!activity.isEmptyTextView(effectiveDateView)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            // The month count is the first space-separated token of the selected label, so a label
            // of 6 adds six months.
            int numMonth = Integer.parseInt(termSpinner.getSelectedItem().toString().split(" ")[0]);
            Date date = null;

            try {
                date = sdf.parse(activity.getTextViewValue(effectiveDateView));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (date != null) {
                calendar.setTime(date);
                calendar.add(Calendar.MONTH, numMonth);
                String maturityDate = sdf.format(calendar.getTime());
                maturityDateText.setText(maturityDate);
            }
        }
    }

    /**
     * Checks the amount, the loaded limits, the range, the term adapter, the selected term and the
     * payout option, in that order, and stops at the first failure. With isShowDialog false it
     * returns without messages, which fetchInterest relies on. With limits 100 and 50000, a typed
     * 1,500.50 is stripped to 1500.50, parses to 1500.5 and moves on to the term checks.
     */
    private boolean validateInputs(boolean isShowDialog) {
        // Reads the field text rather than the request, so the check follows what is shown even
        // before the watcher has stored it.
        String amountStr = TextUtils.isEmpty(this.amountField.getText().toString()) ? "" : AmountTextWatcher.stripCommas(this.amountField.getText().toString());
        if (amountStr.length() < 1) {
            this.amountField.requestFocus();
            if (!isShowDialog) {
                return false;
            }
            this.amountField.setError(getString(R.string.amount1_required));
            return false;
        } else if (minAmount == null || maxAmount == null) {
            // If limits are not loaded yet, validation fails without any message.
            return false;
        } else if(!isNumber(amountStr) || Double.parseDouble(amountStr) < Double.parseDouble(minAmount) || Double.parseDouble(amountStr) > Double.parseDouble(maxAmount)){
            this.amountField.requestFocus();
            if (!isShowDialog) {
                return false;
            }
            this.amountField.setError("Amount should be between " + currency + " " + minAmountLabel + " - " + currency + " " + maxAmountLabel);
            return false;
        } else {
            // Before the term list has loaded, validation fails without a message even when
            // isShowDialog is true.
            if (termSpinner.getAdapter() == null) {
                return false;
            }

            if (this.termSpinner.getSelectedItem().toString().equals(getString(R.string.select_term))) {
                if (!isShowDialog) {
                    return false;
                }

                activity.showError(getString(R.string.error), getString(R.string.term_required), DialogType.ERROR, getString(R.string.close));
                return false;
            } else if (this.rolloverPrincipalInterestButton.isChecked() || this.maturityInterestButton.isChecked() || this.monthlyInterestButton.isChecked()) {
                return true;
            } else {
                this.interestGroup.requestFocus();
                if (!isShowDialog) {
                    return false;
                }
                activity.showError(getString(R.string.error), getString(R.string.interest_pay_type_required), DialogType.ERROR, getString(R.string.close));
                return false;
            }
        }
    }

    /**
     * Accepts any text Double.parseDouble accepts, including exponent forms such as 1e3, which the
     * range check then compares as 1000.
     */
    private static boolean isNumber(String value) {
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
