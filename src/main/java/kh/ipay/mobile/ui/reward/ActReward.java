/*
 * Runs a rewards screen. It fetches the customer's points and their value in each currency, lets
 * the user switch the shown currency, and opens a cash-back panel that sends a request paid to a
 * chosen bank account. onCreate binds views and listeners, then starts the points request; its
 * reply fills redeemAmounts and selects KHR. Pressing redeem loads bank accounts into the spinner,
 * each selection fetches that account's min and max limits, and the cash-back button checks the
 * amount against those limits before submitting. cashBackShown tracks the panel so back and the
 * action bar close it before closing the screen, and onActivityResult reacts to dialog codes 12
 * and 14.
 */
package kh.ipay.mobile.ui.reward;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.payment.TransactionLimits;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.reward.CashBackMinMaxAmount;
import kh.ipay.mobile.models.reward.CashBackRequest;
import kh.ipay.mobile.models.reward.CashBackResponse;
import kh.ipay.mobile.models.reward.RedeemAmountResponse;
import kh.ipay.mobile.models.reward.RedeemPointsResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import app.util.AmountFormatter;
import app.widget.AmountTextWatcher;
import api.ResponseListener;
import device.DeviceInfo;
import dialog.DialogType;
import network.RequestPriority;
import network.ResponseCode;

import org.json.JSONArray;

import androidx.core.content.ContextCompat;

public class ActReward extends ActCommon {
    Button cashBackButton;
    RelativeLayout cashBackLayout;
    EditText amountInput;
    Spinner accountSpinner;
    RelativeLayout backgroundLayout;
    /**
     * True while the cash-back panel is treated as open. The redeem and cash-back clicks and
     * hideCashBackPanel flip it, and onActivityResult sets it for code 14. Back and the action
     * bar's left icon read it to choose between hiding the panel and finishing.
     */
    boolean cashBackShown = false;
    /**
     * Per-transaction limits set by loadCashBackLimits. Both stay null until a successful limits
     * reply and are replaced on each new account selection.
     */
    private Double maxAmount;
    private Double minAmount;

    /**
     * Returns true when the amount is out of range or the limits are missing, so a true result
     * means do not submit. The amount argument is only used as a label placed before each bound in
     * the message; the caller passes the currency name.
     */
    private boolean validateAmountRange(String amount) {
        boolean isError = false;
        String strMaxAmount;
        String strMessage;
        String strMinAmount;
        // The typed text is read here with its grouping commas removed before it is parsed as a
        // double, e.g. 1,500 becomes 1500.
        String sendAmount = AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", ""));
        // With no limits loaded yet, the method reports an error, so the cash-back click handler
        // does not submit; no message is shown in this case.
        if (minAmount == null || maxAmount == null) {
            return true;
        }
        double dblSendAmount = Double.parseDouble(sendAmount);
        // Both bounds are inclusive: with min 1000 and max 500000, the values 1000 and 500000 pass
        // while 999 fails.
        if (dblSendAmount < minAmount || dblSendAmount > maxAmount) {
            strMinAmount = String.valueOf(minAmount);
            strMaxAmount = String.valueOf(maxAmount);

            strMessage = getString(R.string.min_amount) + " " + amount + " " + AmountFormatter.format(strMinAmount)
                    + "- " + amount + " " + AmountFormatter.format(strMaxAmount);
            // An enabled field shows the message inline; a disabled one gets an error dialog
            // instead.
            if (this.amountInput.isEnabled()) {
                this.amountInput.setError(strMessage);
            } else {
                showError(getString(R.string.error), strMessage, DialogType.ERROR, getString(R.string.close));
            }
            this.amountInput.requestFocus();
            isError = true;
        }
        return isError;
    }

    /**
     * Asks the server for the min and max per-transaction amounts for the account selected in the
     * spinner and the current currency. It needs bankAccounts filled and currencyType set before
     * it runs, because the spinner position is used directly as an index into bankAccounts.
     */
    private void loadCashBackLimits() {
        CashBackMinMaxAmount minMaxAmount = new CashBackMinMaxAmount();
        minMaxAmount.setPayer(bankAccounts.get(accountSpinner.getSelectedItemPosition()).getUpid());
        minMaxAmount.setTransactionType("REDEEM_CASHBACK");
        minMaxAmount.setTxnCurrencyType(currencyType.name());

        String url = app.getPreferences().getCashBackLimitsUrl();
        String accessToken = DeviceInfo.getUniqueKey(this);

        showProgress(true);

        // Cash back limit request
        app.getApiClient(this).requestWithPriority(minMaxAmount, url, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                // A non-200 status gets a generic server error but leaves the screen open, unlike
                // a non-success code inside a 200 reply, which finishes it.
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                    if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                        String responseString = responseObject.getResponseObject().toString();
                        TransactionLimits limits = mapper.fromJson(responseString, TransactionLimits.class);
                        // The limits are stored in fields so that the focus listener below and
                        // validateAmountRange both read the latest values.
                        minAmount = Double.valueOf(limits.getMin_per_transaction_amount());
                        maxAmount = Double.valueOf(limits.getMax_per_transaction_amount());
                        // The range hint is shown unless the field is empty and unfocused
                        if (amountInput.hasFocus() || !isEmptyEditText(amountInput)) {
                            amountInput.setHint("(" + currencyType + " " + AmountFormatter.format(minAmount.toString()) +
                                    " - " + AmountFormatter.format(maxAmount.toString()) + ")");
                            amountInput.setHintTextColor(ContextCompat.getColor(ActReward.this, R.color.hint_color));
                        } else {
                            amountInput.setHint("");
                        }
                        // The focus listener is installed only once. Later limit loads only update
                        // the fields it reads, so listeners do not pile up.
                        if (amountInput.getOnFocusChangeListener() == null) {
                            amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean hasFocus) {
                                    if (!hasFocus && isEmptyEditText(amountInput)) {
                                        amountInput.setHint("");
                                    } else {
                                        amountInput.setHint("(" + currencyType + " " + AmountFormatter.format(minAmount.toString()) +
                                                " - " + AmountFormatter.format(maxAmount.toString()) + ")");
                                        amountInput.setHintTextColor(ContextCompat.getColor(ActReward.this, R.color.hint_color));
                                    }
                                }
                            });
                        }
                    } else {
                        IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        // Error code 504 is shown as a connection dialog; other errors show the
                        // server's message or a generic one.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                showErrorIfSessionActive(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, 14, getString(R.string.close));
                            } else {
                                showErrorIfSessionActive(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, 14, getString(R.string.close));
                            }
                        }
                        // Every non-success limits reply, including 504, ends the activity after
                        // showing its dialog.
                        finish();
                    }
                } else {
                    showErrorIfSessionActive(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, 14, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * The currency chosen by selectCurrency. It is null until the first points reply that contains
     * amounts, or until a currency button is pressed. The limits request, the cash-back request
     * and validation all read its name.
     */
    CurrencyTypes currencyType = null;
    TextView pointsView, currencyView, amountView;
    Button khrButton, usdButton, thbButton, redeemButton;
    /**
     * Point values per currency, taken from the points reply. It stays null when the reply holds
     * no amounts, which makes updateConvertedAmount do nothing.
     */
    ArrayList<RedeemAmountResponse> redeemAmounts;

    /**
     * Fetches the points balance with no request body. A parsable reply is shown and the callback
     * returns early; otherwise the body is read as an error.
     */
    private void loadRedeemPoints() {

        String url = app.getPreferences().getRedeemPointsUrl();
        String accessToken = DeviceInfo.getUniqueKey(this);

        showProgress(true);

        app.getApiClient(this).request(null, url, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject value = mapper.fromJson(response, IpayResponseObject.class);
                    try {
                        // Any failure mapping the payload, such as an error object in place of
                        // points, lands in the catch, which re-reads the same response as an
                        // error.
                        RedeemPointsResponse points = mapper.fromJsonTree(value.getResponseObject(), RedeemPointsResponse.class);
                        showRedeemPoints(points);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                        IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);

                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            return;
                        }
                        // With neither a 504 code nor a message, control falls through to the
                        // generic server error below, the same one shown for non-200 statuses.
                        if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            return;
                        }
                    }
                }
                showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
            }
        });
    }

    /**
     * Hides the panel and restores the rewards title. It flips cashBackShown rather than clearing
     * it.
     */
    private void hideCashBackPanel() {
        cashBackShown = !cashBackShown;
        cashBackLayout.setVisibility(View.GONE);
        setupActionBar(getString(R.string.lolc_rewards), R.drawable.back, true, 0, false);
    }

    /**
     * Must run before setClickListeners and loadRedeemPoints, which both use these fields.
     */
    private void bindViews() {
        khrButton = (Button) findViewById(R.id.btnCurKhr);
        usdButton = (Button) findViewById(R.id.btnCurUsd);
        thbButton = (Button) findViewById(R.id.btnCurThb);
        redeemButton = (Button) findViewById(R.id.btnRedeem);
        pointsView = (TextView) findViewById(R.id.tvPoints);
        currencyView = (TextView) findViewById(R.id.tvCurrency);
        amountView = (TextView) findViewById(R.id.tvAmount);
        cashBackLayout = (RelativeLayout) findViewById(R.id.rvCashBack);
        cashBackButton = (Button) findViewById(R.id.btnCashBack);
        accountSpinner = (Spinner) findViewById(R.id.spnAccounts);
        amountInput = (EditText) findViewById(R.id.etAmount);
        backgroundLayout = (RelativeLayout) findViewById(R.id.rvBackground);
    }

    /**
     * Accounts from the last bank-accounts reply, kept in the same order as the spinner entries so
     * that a spinner position indexes straight into this list.
     */
    private ArrayList<AssociatedBankAccount> bankAccounts;

    /**
     * Fetches the customer's linked bank accounts each time the redeem button is pressed,
     * rebuilding bankAccounts and the spinner from scratch.
     */
    private void loadBankAccounts() {

        int customerId = app.getPreferences().getCustomerId();

        // The URL is prefix + id + suffix, e.g. "a/" + 42 + "/b" gives "a/42/b".
        String bankAccountsUrl = app.getPreferences().getBankAccountsUrlPrefix() + customerId + app.getPreferences().getBankAccountsUrlSuffix();

        String accessToken = DeviceInfo.getUniqueKey(this);

        showProgress(true);

        app.getApiClient(this).request(null, bankAccountsUrl, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    try {
                        IpayResponseArray arrayObject = mapper.fromJson(response, IpayResponseArray.class);
                        bankAccounts = new ArrayList<AssociatedBankAccount>();
                        // The payload is re-parsed as a JSONArray so that each element can be
                        // mapped to an account on its own.
                        JSONArray array = new JSONArray(arrayObject.getResponseObject().toString());

                        for (int i = 0; i < array.length(); i++) {
                            String object = array.get(i).toString();
                            AssociatedBankAccount bankAccount = mapper.fromJson(object, AssociatedBankAccount.class);
                            bankAccounts.add(bankAccount);
                        }

                        // Spinner labels are nicknames added in list order, which keeps positions
                        // aligned with bankAccounts.
                        List<String> spinnerArray = new ArrayList<String>();
                        for (AssociatedBankAccount bankAccount : bankAccounts) {
                            spinnerArray.add(bankAccount.getNickname());
                        }

                        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(ActReward.this, android.R.layout.simple_spinner_item, spinnerArray);
                        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                        accountSpinner.setAdapter(spinnerArrayAdapter);
                        accountSpinner.setSelection(0);
                        // Each selection reloads the limits for that account, so minAmount and
                        // maxAmount hold the limits of the account whose reply arrived last.
                        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                loadCashBackLimits();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                    } catch (Exception e) {
                        // Any failure parsing the list, including an error payload, is read here
                        // as an error object. It gets the same 504 handling as the limits request,
                        // but unlike there, the screen stays open.
                        IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                        IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                showErrorIfSessionActive(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, 14, getString(R.string.close));
                            } else {
                                showErrorIfSessionActive(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, 14, getString(R.string.close));
                                return;
                            }
                        }
                    }
                } else {
                    showErrorIfSessionActive(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, 14, getString(R.string.close));
                }
            }
        });
    }

    /**
     * Shows the balance. When the reply lists amounts, it copies them and selects KHR, which also
     * fills in the converted amount.
     */
    private void showRedeemPoints(RedeemPointsResponse response) {

        String points = AmountFormatter.format(response.getPoints());
        // Only the part before the first dot is shown, e.g. a formatted 1,250.75 shows as 1,250.
        String[] tokens = points.split("\\.");

        pointsView.setText(tokens[0]);

        // An empty list leaves redeemAmounts and currencyType untouched, so the currency view and
        // the amount view are not filled.
        if (response.getRedeemAmountResponse().size() > 0) {
            redeemAmounts = new ArrayList<>();

            for (int i = 0; i < response.getRedeemAmountResponse().size(); i++) {
                redeemAmounts.add((RedeemAmountResponse) response.getRedeemAmountResponse().get(i));
            }

            selectCurrency(khrButton);
        }
    }

    /**
     * Highlights the pressed currency button, greys the other two, shows the currency name and
     * refreshes the amount. A button with any other id changes nothing except the amount refresh.
     */
    public void selectCurrency(Button button) {
        if (button.getId() == R.id.btnCurUsd) {
            currencyType = CurrencyTypes.USD;
            usdButton.setBackgroundResource(R.drawable.btn_default_blue_clicked);
            thbButton.setBackgroundResource(R.drawable.btn_grey);
            khrButton.setBackgroundResource(R.drawable.btn_grey);
            usdButton.setTextColor(getResources().getColor(R.color.white));
            thbButton.setTextColor(getResources().getColor(R.color.black));
            khrButton.setTextColor(getResources().getColor(R.color.black));
            currencyView.setText(currencyType.name());
        } else if (button.getId() == R.id.btnCurThb) {
            currencyType = CurrencyTypes.THB;
            thbButton.setBackgroundResource(R.drawable.btn_default_blue_clicked);
            usdButton.setBackgroundResource(R.drawable.btn_grey);
            khrButton.setBackgroundResource(R.drawable.btn_grey);
            thbButton.setTextColor(getResources().getColor(R.color.white));
            usdButton.setTextColor(getResources().getColor(R.color.black));
            khrButton.setTextColor(getResources().getColor(R.color.black));
            currencyView.setText(currencyType.name());
        } else if (button.getId() == R.id.btnCurKhr) {
            currencyType = CurrencyTypes.KHR;
            khrButton.setBackgroundResource(R.drawable.btn_default_blue_clicked);
            thbButton.setBackgroundResource(R.drawable.btn_grey);
            usdButton.setBackgroundResource(R.drawable.btn_grey);
            khrButton.setTextColor(getResources().getColor(R.color.white));
            thbButton.setTextColor(getResources().getColor(R.color.black));
            usdButton.setTextColor(getResources().getColor(R.color.black));
            currencyView.setText(currencyType.name());
        }

        updateConvertedAmount();
    }

    /**
     * Shows the amount whose currency matches currencyType, ignoring case, so usd matches USD. If
     * several entries match, the last one wins; if none match, the old text stays.
     */
    private void updateConvertedAmount(){
        if (redeemAmounts == null) {
            return;
        }
        for(int i = 0; i < redeemAmounts.size(); i++) {
            if (currencyType.name().equalsIgnoreCase(redeemAmounts.get(i).getCurrency())) {
                String amount = AmountFormatter.format(redeemAmounts.get(i).getAmount());
                amountView.setText(amount);
            }
        }
    }

    /**
     * Sends the cash-back request for the typed amount, with commas removed, paid to the selected
     * account's upid. The success dialog uses code 12 and the error dialogs use code 14;
     * onActivityResult maps these to opening home or reopening the panel.
     */
    private void submitCashBack() {

        CashBackRequest cashBackRequest = new CashBackRequest();
        cashBackRequest.setAmount(amountInput.getText().toString().replace(",", ""));
        cashBackRequest.setPayee(bankAccounts.get(accountSpinner.getSelectedItemPosition()).getUpid());
        cashBackRequest.setPlatform("Android");
        cashBackRequest.setTxnCurrencyType(currencyType.name());
        cashBackRequest.setCustomerId(app.getPreferences().getCustomerId());

        String url = app.getPreferences().getCashBackUrl();
        String accessToken = DeviceInfo.getUniqueKey(this);

        showProgress(true);
        //CashBack Request
        app.getApiClient(this).requestWithPriority(cashBackRequest, url, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                showProgress(false);
                if (statusCode == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject responseObject = mapper.fromJson(response, IpayResponseObject.class);
                    if (ResponseCode.success.matches(responseObject.getResponseCode())) {
                        String responseString = responseObject.getResponseObject().toString();
                        CashBackResponse cashBackResponse = mapper.fromJson(responseString, CashBackResponse.class);
                        showErrorIfSessionActive(getString(R.string.success), cashBackResponse.getMessage(), DialogType.SUCCESS, 12, getString(R.string.close));
                    } else {
                        IpayError error = mapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorMessage() != null) {
                            showErrorIfSessionActive(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, 14, getString(R.string.close));
                        } else {
                            showErrorIfSessionActive(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, 14, getString(R.string.close));
                        }
                    }
                } else {
                    showErrorIfSessionActive(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, 14, getString(R.string.close));
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Wires the five buttons and the background; onCreate calls it after bindViews.
     */
    public void setClickListeners() {
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the panel starts the account load, and the spinner selection that
                // follows loads the limits.
                loadBankAccounts();
                cashBackLayout.setVisibility(View.VISIBLE);
                cashBackShown = !cashBackShown;
                setupActionBar(getString(R.string.cashback), R.drawable.back, true, 0, false);
            }
        });

        khrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrency(khrButton);
            }
        });

        usdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrency(usdButton);
            }
        });

        thbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCurrency(thbButton);
            }
        });

        cashBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field gets an inline prompt. Otherwise the amount must pass
                // validateAmountRange, and a true result there means nothing is submitted.
                if (amountInput.getText().toString().isEmpty()) {
                    amountInput.requestFocus();
                    amountInput.setError(getString(R.string.please_enter_amount));
                } else if (!validateAmountRange(currencyType.name())) {
                    // The panel is hidden before sending; an error dialog's code 14 brings it back
                    // in onActivityResult.
                    cashBackLayout.setVisibility(View.GONE);
                    cashBackShown = !cashBackShown;
                    submitCashBack();
                }
            }
        });

        // Tapping outside the panel hides both the panel and the keyboard.
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCashBackPanel();
                hideKeyboardPopupOnStartingUI(findViewById(R.id.rvReward));
            }
        });
    }

    /**
     * Only the left action-bar icon acts: it closes the panel if shown, otherwise the screen.
     * Every click returns true.
     */
    public boolean actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            if (cashBackShown) {
                hideCashBackPanel();
            } else {
                finish();
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 12 follows a successful cash back and leads to home or a pending screen.
        if (requestCode == 12) {
            openHomeOrPending();
        } else if (requestCode == 14) {
            // Reopens the panel and marks it shown, undoing the hide done before the
            // request.
            cashBackLayout.setVisibility(View.VISIBLE);
            cashBackShown = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open panel; a second back leaves the screen.
        if (cashBackShown) {
            hideCashBackPanel();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_reward);

        hideKeyboardPopupOnStartingUI(findViewById(R.id.rvReward));

        setupActionBar(getString(R.string.lolc_rewards), R.drawable.back, true, 0, false);

        bindViews();

        setClickListeners();

        // The points load starts once views and listeners exist, because its reply writes to the
        // views and may call selectCurrency.
        loadRedeemPoints();

        // The watcher formats the typed amount; validateAmountRange and submitCashBack remove
        // commas from the text before using it.
        amountInput.addTextChangedListener(new AmountTextWatcher(amountInput));
    }
}
