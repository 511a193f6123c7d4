package kh.ipay.mobile.ui.merchant;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.MerchantBranch;
import kh.ipay.mobile.models.merchant.MerchantBranchBankAcc;
import kh.ipay.mobile.models.merchant.UtilityProviderResponse;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.payment.TransactionLimits;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.favourite.ActNewFavourite;

import org.json.JSONArray;
import org.json.JSONObject;

import api.ResponseListener;
import api.ImageLoader;
import app.util.AmountFormatter;
import api.RequestPriority;
import api.ResponseCode;
import dialog.DialogType;
import device.DeviceInfo;
import compat.ResourceColors;

/**
 * Shared base for merchant payment screens: loads banks, branches, the branch bank account,
 * transaction limits and the provider logo, and fills the views that subclasses hold in these
 * fields.
 */
public class ActPaymentCommon extends ActCommon {

    /**
     * Request code for the new-favourite screen; its result comes back to onActivityResult with
     * this value.
     */
    private static final int REQ_NEW_FAVOURITE = 1031;

    /**
     * Both stay null until a successful limits response gives both the available total and the
     * per-transaction maximum.
     */
    private Double minAmount;
    private Double maxAmount;
    String accountNumber;
    int merchantId;
    ArrayList<AssociatedBankAccount> associatedAccounts;
    EditText amountInput;
    EditText editPayerId;
    EditText editPayerMobile;
    TextView avblBalanceView;
    TextView maxPerTransactionText;
    private TransactionType transactionType;
    Spinner bankSpinner;
    Bank selectedBank;
    ImageView logoImage;
    protected CurrencyTypes currencyType;
    String logoUrl;
    int selectedPosition;
    String upid;
    HashMap<String, String> bankCodeMap;
    Boolean accountsLoaded;
    Boolean isBankAccLoaded;
    int bankStatus;
    int bankIndex;
    int accStatus;
    ArrayList<Bank> banks;
    ArrayList<ContactNumber> contactNumbers;
    private boolean isDirty;
    private int accountLength;
    private String accFormat;
    private boolean isReadPermissionGranted;

    /**
     * Appends every bank in the response to banks and bankCodeMap; neither is cleared first, so a
     * second call adds each bank to the list again.
     */
    public void loadBanks() {
        String baseUrl = app.getEndpoints().getBanksUrl();
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int sc) {
                if (sc != 200) {
                    showErrorDialog(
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
                        // The loop rebuilds each element from its JSON text so that JsonMapper
                        // maps it to Bank.
                        for (int index = 0; index < jsonArray.length(); index++) {
                            Bank bank = entityMapper.fromJson(jsonArray.get(index).toString(), Bank.class);
                            banks.add(bank);
                            // Keyed by bank name, so a later bank with the same name replaces the
                            // earlier account pattern.
                            bankCodeMap.put(bank.getName(),bank.getAccountRegexPattern());
                            System.out.println(bank.getName() + " : " + bank.getAccountRegexPattern());
                        }
                        showBanks(banks);
                    } catch (Exception e) {
                        IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                        IpayError error = entityMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        // Error code "504" gets the connection dialog; any other code shows the
                        // server's message, or the generic server error if there is none.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            errorCode(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));

                        } else {
                            if (error.getErrorMessage() != null) {
                                showErrorDialog(
                                        getString(R.string.error),
                                        error.getErrorMessage(),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                showErrorDialog(
                                        getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            }
                        }
                    }
                }
                // Runs on both the success and the error path, so the indicator shown before the
                // request is always hidden.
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

    /**
     * Fills the payer mobile field with the phone of the customer whose id is appended to the
     * customer URL.
     */
    public void fetchCustomerPhone(String customerId) {
        showProgress(true);
        Log.e("SP", "527T");
        String baseUrl = app.getEndpoints().getCustomerUrl() + customerId;
        String header = DeviceInfo.getHeader(getApplicationContext());
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                // Hidden first so that every outcome below, error dialogs included, leaves no
                // indicator on screen.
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
                        editPayerMobile.setText(customer.getPhone());
                    } else {
                        IpayError error = entityMapper.fromJson(responseEntity, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            errorCode(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                showErrorDialog(
                                        getString(R.string.error),
                                        error.getErrorMessage(),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                showErrorDialog(
                                        getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            }
                        }
                    }
                } else {
                    showErrorDialog(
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


    /**
     * Loads the branch account and keeps its upid. Example: merchantId 7 and branchId 3 give
     * merchants URL + "/7" + branches path + "/3" + bank account path.
     */
    public void loadBranchBankAcc(int branchId) {
        String baseUrl = app.getEndpoints().getMerchantsUrl() + "/" + merchantId + app.getEndpoints().getBranchesPath() + "/" + branchId + app.getEndpoints().getBranchBankAccountPath();
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int sc) {

                if (sc == 200) {

                    JsonMapper entityMapper = new JsonMapper();
                    IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                    boolean isSuccess = ResponseCode.success.matches(responseObject.getResponseCode());
                    String responseEntity = responseObject.getResponseObject().toString();

                    if (isSuccess) {
                        MerchantBranchBankAcc merchantBranchBankAcc = entityMapper.fromJson(responseEntity, MerchantBranchBankAcc.class);
                        upid = merchantBranchBankAcc.getUpid();
                        // Set before the check so that this response counts as one of the two
                        // loads the next condition waits for.
                        isBankAccLoaded = true;
                        // onAccountsReady runs only once both the account list and the branch
                        // account are loaded, and not when accStatus, bankIndex and bankStatus are
                        // all 1.
                        if(accountsLoaded && isBankAccLoaded)
                            if (!(accStatus == 1 && bankIndex == 1 && bankStatus == 1))
                                        onAccountsReady();
                    } else {
                        IpayError error = entityMapper.fromJson(responseEntity, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            errorCode( getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null)
                                showErrorDialog( getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            else
                                showErrorDialog(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    }
                } else {
                    showErrorDialog(getString(R.string.error),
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

    /**
     * Lists the branches of merchantId and passes them to showBranches; a response that cannot be
     * read as an array is handled as an error object.
     */
    public void loadBranches() {
        String baseUrl = app.getEndpoints().getMerchantsUrl() + "/" + merchantId + app.getEndpoints().getBranchesPath();
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int sc) {
                if (sc == 200) {
                    JsonMapper entityMapper = new JsonMapper();
                    try {
                        JSONArray jsonArray;
                        MerchantBranch merchantBranch;
                        IpayResponseArray responseArray = entityMapper.fromJson(response, IpayResponseArray.class);
                        // A new list on every call, so showBranches gets only the branches of this
                        // response.
                        ArrayList<MerchantBranch> merchantBranchList = new ArrayList<>();
                        jsonArray = new JSONArray(responseArray.getResponseObject().toString());
                        for (int index = 0; index < jsonArray.length(); index++) {
                            merchantBranch = entityMapper.fromJson(jsonArray.get(index).toString(), MerchantBranch.class);
                            merchantBranchList.add(merchantBranch);
                        }
                        showBranches(merchantBranchList);
                    }catch (Exception e){
                        IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                        IpayError error = entityMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            errorCode(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));
                        } else {
                            if (error.getErrorMessage() != null) {
                                showErrorDialog(
                                        getString(R.string.error),
                                        error.getErrorMessage(),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                showErrorDialog(
                                        getString(R.string.error),
                                        getString(R.string.error_server),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            }
                        }
                    }
                } else {
                    showErrorDialog(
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
    /**
     * Shows the available balance and the allowed amount range, and sets minAmount and maxAmount
     * for the amount input.
     */
    public void loadTransactionLimits(Object entity) {
        String baseUrl = app.getEndpoints().getTransactionLimitsUrl();
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int sc) {
                if (sc == 200){
                    JsonMapper entityMapper = new JsonMapper();
                    IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                    boolean isSuccess = ResponseCode.success.matches(responseObject.getResponseCode());
                    String responseEntity = responseObject.getResponseObject().toString();
                    if (isSuccess) {
                        TransactionLimits transactionLimits = entityMapper.fromJson(responseEntity, TransactionLimits.class);
                        // Both values are needed: the balance label uses the total, and the upper
                        // limit is the smaller of the two.
                        if (transactionLimits.getTotal_available_amount() != null && transactionLimits.getMax_per_transaction_amount() != null ) {
                            // "%(,.2f" with Locale.US groups thousands, keeps two decimals and
                            // puts negatives in parentheses: 1234.5 gives "1,234.50", -20 gives
                            // "(20.00)".
                            String total_avl_amount = String.valueOf(new Formatter(new StringBuilder(), Locale.US)
                                    .format("%(,.2f", Double.parseDouble(transactionLimits.getTotal_available_amount())));
                            avblBalanceView.setText(MessageFormat.format(
                                    "{0} {1}",
                                    currencyType.name(),
                                    total_avl_amount));
                            minAmount = Double.valueOf(transactionLimits.getMin_per_transaction_amount());
                            // The upper limit is the lower of the balance and the per-transaction
                            // maximum. Example: total 150.00 and maximum 500.00 give maxAmount
                            // 150.00, shown as "150.00".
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
                            // The range hint shows only while the field has focus or already holds
                            // text; an empty, unfocused field shows no hint.
                            if (amountInput.hasFocus()||!isEmptyEditText(amountInput))
                            {
                                amountInput.setHint("(" + currencyType.name() + " "+ AmountFormatter.formatAmount(minAmount.toString()) + " - " + AmountFormatter.formatAmount(maxAmount.toString()) + ")");
                                amountInput.setHintTextColor(ResourceColors.getColor(ActPaymentCommon.this, R.color.hint_color));
                            }
                            else {
                                amountInput.setHint("");
                            }
                            // The listener is installed only once, so repeated limit loads never
                            // stack listeners; it reads minAmount and maxAmount when focus
                            // changes, so it always uses the latest loaded range.
                            if(amountInput.getOnFocusChangeListener() == null){
                                amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus || !isEmptyEditText(amountInput)) {
                                            amountInput.setHint("(" + currencyType.name() + " "+ AmountFormatter.formatAmount(minAmount.toString()) + " - " + AmountFormatter.formatAmount(maxAmount.toString()) + ")");
                                            amountInput.setHintTextColor(ResourceColors.getColor(ActPaymentCommon.this, R.color.hint_color));
                                        }
                                        else {
                                            amountInput.setHint("");
                                        }
                                    }
                                });
                            }
                            // Returning here keeps the "--.--" placeholder below from overwriting
                            // the maximum just set.
                            return;
                        }else {
                            // One of the two amounts is missing, so the balance shows a
                            // placeholder and falls through to the maximum placeholder.
                            avblBalanceView.setText("--.--");
                        }

                    }else {
                        IpayError error = entityMapper.fromJson(responseEntity, IpayError.class);
                        // Only a "504" error gets a dialog; every other error just shows the
                        // placeholders.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            errorCode(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));
                        }
                        avblBalanceView.setText(" --.--");
                    }
                    // Reached when either amount is missing or the response is an error; a non-200
                    // status leaves both views as they were.
                    maxPerTransactionText.setText(" --.--");

                }
            }
        };

        // The indicator is hidden right after the request is handed off; the callback itself never
        // changes it.
        showProgress(true);
        app.getNetworkClient(ActPaymentCommon.this).requestWithPriority(
                entity,
                baseUrl,
                header,
                responseListener, RequestPriority.NORMAL);
        showProgress(false);
    }
    /**
     * Shows the provider logo for the "utilityProviderId" intent extra; with no logo in the
     * response, logoImage keeps its current visibility.
     */
    public void loadUtilityProviderLogo() {
        String baseUrl = app.getEndpoints().getUtilityProviderUrl(app.getEndpoints().getUtilityProvidersUrl(), getIntent().getStringExtra("utilityProviderId"));
        String header = DeviceInfo.getHeader(this);
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int statusCode) {
                if (statusCode != 200) {
                    showErrorDialog(
                            getString(R.string.error),
                            getString(R.string.error_server),
                            DialogType.ERROR,
                            getString(R.string.close));
                } else {
                    JsonMapper entityMapper = new JsonMapper();
                    IpayResponseObject responseObject = entityMapper.fromJson(response, IpayResponseObject.class);
                    // A body that cannot be read as a provider object is read again as an error in
                    // the catch block.
                    try {
                        JSONObject jsonResponse = new JSONObject(responseObject.getResponseObject().toString());
                        UtilityProviderResponse utilityProviderResponse = entityMapper.fromJson(jsonResponse.toString(), UtilityProviderResponse.class);
                        if (utilityProviderResponse.getLogo() != null){
                            ImageLoader.with(ActPaymentCommon.this).load(utilityProviderResponse.getLogo()).into(logoImage);
                            logoImage.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        IpayError error = entityMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            errorCode(
                                    getString(R.string.oops),
                                    getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION,
                                    504,
                                    getString(R.string.close));

                        } else {
                            if (error.getErrorMessage() != null) {
                                showErrorDialog(
                                        getString(R.string.error),
                                        error.getErrorMessage(),
                                        DialogType.ERROR,
                                        getString(R.string.close));
                            } else {
                                showErrorDialog(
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
        // The network client gets the application base context here, while the other loads pass
        // this activity.
        application.getNetworkClient(application.getBaseContext()).request(
                null,
                baseUrl,
                header,
                responseListener);
    }

    /**
     * Opens the new-favourite screen; the "logo" extra is added only when logoUrl is set.
     */
    public void openFavourite() {
        Intent intent = new Intent(ActPaymentCommon.this, ActNewFavourite.class);
        if (logoUrl != null)
            intent.putExtra("logo", logoUrl);
        startActivityForResult(
                intent,
                REQ_NEW_FAVOURITE
        );
    }
}
