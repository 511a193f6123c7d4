package kh.ipay.mobile.ui.merchant;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import api.ResponseListener;
import compat.ResourceLoader;
import device.DeviceInfo;
import dialog.DialogType;
import java.util.ArrayList;
import json.JsonMapper;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.FTFavRequest;
import kh.ipay.mobile.models.merchant.FundTransferPaymentRequest;
import kh.ipay.mobile.models.merchant.IsFavAndBillRequest;
import kh.ipay.mobile.models.merchant.IsFavAndBillResponse;
import kh.ipay.mobile.models.merchant.MerchanFavRequest;
import kh.ipay.mobile.models.merchant.RePaymentRequest;
import kh.ipay.mobile.models.merchant.UtilityFavReq;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.payment.FtExternalTImeChek;
import kh.ipay.mobile.models.payment.PaymentSummary;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.serverentity.PaymentResponse;
import kh.ipay.mobile.ui.common.ActCommon;
import app.merchant.MerchantType;
import network.RequestPriority;
import app.payment.FundTransferForm;
import app.widget.AmountTextWatcher;

public class ActPaymentCommon extends ActCommon {

    TextView payeeNameView;

    EditText accountInput, amountInput, remarkInput;

    EditText accountNumberField, altAccountInput;

    int bankId, utilityMerchantId, errorCode;

    private int accStatus;

    String logoUrl, contactName, upid;


    boolean feeEnabled, customerRequired, isScheduled;

    private boolean isDirty;

    private String feeAmount, accFormat;

    private boolean confirmed, feesLoaded;

    private String paymentTitle;
    public MerchantType paymentType;

    protected CurrencyTypes currencyType;

    Button submitButton;

    protected FundTransferForm accountSettings;

    Spinner accountSpinner, bankSpinner;
    ArrayList<AssociatedBankAccount> associatedAccounts;

    ArrayList<Bank> banks;

    Bank selectedBank;

    private boolean fundTransferMode;

    RadioButton bakongRadio;

    boolean rftEnabled, bakongEnabled;

    private TransactionType transactionType;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String stringExtra = null;

        // An explicit TRANSACTION_TYPE extra takes precedence over utilityProviderCode; provider
        // codes are matched case-insensitively.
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

        // Any other provider code, or no extra at all, falls back to a fund transfer.
        if (stringExtra == null) {
            stringExtra = TransactionType.FUND_TRANSFER.getName();
        }
        // valueOf throws unless the string is exactly a constant name, so the extra must match
        // one.
        transactionType = TransactionType.valueOf(stringExtra);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showPaymentSummary(Context context, int requestCode) {

        // Request code 345 skips the summary screen and goes straight to Bakong account validation
        // with the typed account, amount and currency.
        if (requestCode == 345) {

            String accountNumber = accountInput.getText().toString();
            // Commas are removed before stripCommas, so "1,250.50" is passed on as "1250.50".
            String amount = AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", ""));
            String currency = currencyType.name();

            validateBakongAccount(accountNumber, amount, currency);
            return;
        }

        // A bank fund transfer outside fundTransferMode resolves the account first and returns
        // without building a summary here.
        if (getIntent().getStringExtra("payee_type").equalsIgnoreCase(MerchantType.Fund_transfer.name()) && !fundTransferMode) {
            Bank selectedBank = banks.get(bankSpinner.getSelectedItemPosition());
            String accountNo = accountNumberField.getText().toString();
            // The fixed "BAKONG" code is compared against the selected bank's code.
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
            // Matching is by nickname, so if two accounts share a nickname, the first one wins.
            for (int i = 0; i < associatedAccounts.size(); i++) {
                if (associatedAccounts.get(i).getNickname().equals(selectedNickname)) {
                    index = i;
                    found = true;
                    break;
                }
            }
        }
        // If no nickname matches, the payer bank fields stay unset on the summary.
        if (found) {
            summary.setPayerBank(associatedAccounts.get(index).getBank());
            summary.setPayerBankAcc(associatedAccounts.get(index).getAccountNo());
            summary.setPayerBankAccName(associatedAccounts.get(index).getNickname());
        }

        summary.setPaymentType(paymentType.name());

        if (paymentType == MerchantType.Fund_transfer) {
            if (fundTransferMode) {
                String payeeName = accountSettings.payeeName;
                // "Send to" is the form's placeholder payee name, so the contact name is shown
                // instead.
                if (payeeName.equals("Send to"))
                    payeeName = contactName;
                summary.setPayeeName(payeeName);
                summary.setPayeeAccNo(accountSettings.mobileNoInput.getText().toString());

            } else {

                summary.setPayeeName(bankSpinner.getSelectedItem().toString());

            }

            EditText edt = accountNumberField;
            // bakongRadio is read only when RFT or Bakong is enabled; otherwise the bank account
            // field is always used.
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
            // Payee types other than those above carry an empty payee account number.
            summary.setPayeeAccNo("");
        }


        summary.setCurrencyType(currencyType.name());

        summary.setAmount(AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")));


        // feeAmount must be set whenever either flag is true, because it is dereferenced here.
        if (feeEnabled || customerRequired) {
            summary.setShouldShowFee(true);
            summary.setFeeAmount(AmountTextWatcher.stripCommas(feeAmount.replace(",", "")));
        }

        Intent i = new Intent(context, ActPaymentSummary.class);
        i.putExtra("summary", summary);
        // The confirmation result comes back to onActivityResult under request code 1032.
        startActivityForResult(i, 1032);

    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must answer Yes or No.
     */
    public void showFtTimePopup(FtExternalTImeChek ftExternalTImeChek, FundTransferPaymentRequest request) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(ResourceLoader.getDrawable(this, R.drawable.dialog_box));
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
                // Yes resubmits the same request with the proceed-with-caution flag set to "Y".
                // The submit button stays disabled while that request is in flight.
                request.setIsProceedWithCaution("Y");
                submitSecureRequest(request);
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // No re-enables the submit button that validateInput disabled, so the user can
                // edit and try again.
                submitButton.setEnabled(true);
            }
        });
        dialog.show();
    }

    /**
     * Same flow as showFtTimePopup, but for a repayment request.
     */
    public void showRepaymentTimePopup(FtExternalTImeChek ftExternalTImeChek, RePaymentRequest request) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(ResourceLoader.getDrawable(this, R.drawable.dialog_box));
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
        // For a scheduled or edited payment the lookup is skipped, and favourite and bill options
        // are both offered.
        if (isScheduled || isDirty) {
            openSuccessPopup("Y", "Y", AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")), paymentResponse);
            return;
        }
        String sessionId = ApiClient.getSession().getSessionId();
        String deviceId = DeviceInfo.getDeviceId(this);
        String favType = null;
        IsFavAndBillRequest isFavAndBillRequest = new IsFavAndBillRequest();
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
            // With RFT or Bakong enabled and the Bakong radio checked, the favourite is keyed by
            // the payee mobile rather than the bank account.
            if (rftEnabled || bakongEnabled) {
                if (bakongRadio.isChecked()) {
                    String mobileNo = altAccountInput.getText().toString();
                    // The mobile number is normalized only when RFT is enabled.
                    if (rftEnabled) {
                        mobileNo = normalizePayeeMobile(mobileNo);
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
        // For payment types other than the three above, the request goes out with no fav type and
        // no sub-request.
        ApiClient.getService(this).checkFavAndBill(isFavAndBillRequest, sessionId, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseText, int statusCode) {
                if (statusCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject responseObject = jsonMapper.fromJson(responseText, IpayResponseObject.class);
                    try {
                        IsFavAndBillResponse isFavAndBillResponse = jsonMapper.fromJsonTree(responseObject.getResponseObject(), IsFavAndBillResponse.class);
                        String favEnabled = null;
                        // "NA" counts the same as "Y". Once fees are loaded, the favourite option
                        // is always offered. Otherwise favEnabled stays null.
                        if (isFavAndBillResponse.getIsCustomerFavouriteExists().equals("Y") || isFavAndBillResponse.getIsCustomerFavouriteExists().equals("NA") || feesLoaded)
                            favEnabled = "Y";

                        String billEnabled = null;
                        if (isFavAndBillResponse.getIsBillpresentmentExists().equals("Y") || isFavAndBillResponse.getIsBillpresentmentExists().equals("NA"))
                            billEnabled = "Y";
                        // The amount is read from the field when the response arrives, not when
                        // the request was sent.
                        openSuccessPopup(favEnabled, billEnabled, AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")), paymentResponse);
                    } catch (Exception e) {
                        openSuccessPopup("Y", "Y", AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")), paymentResponse);
                    }
                } else {
                    // Any non-200 status also falls back to offering both options.
                    openSuccessPopup("Y", "Y", AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")), paymentResponse);
                }
            }
        }, RequestPriority.NORMAL);
    }


    /**
     * Returns true when all input is valid. The submit button is disabled on entry and re-enabled
     * only when an error is found, so after a success the caller owns re-enabling it.
     */
    public boolean validateInput() {
        submitButton.setEnabled(false);
        try {

            amountInput.setError(null);
            remarkInput.setError(null);
            String enteredAmount = amountInput.getText().toString().replace(",", "");


            // The per-type checks return true when they found an error
            boolean hasErrors = paymentType == MerchantType.Utility_merchant ? validateAccountInput() : (paymentType == MerchantType.Fund_transfer ? validateInputs() : false);

            // Amount and currency checks run only when the per-type check passed, so only one
            // field error is shown at a time.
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

            // The default-account and purpose checks run even when earlier checks failed, so
            // several problems can be reported together.
            if (ApiClient.getSession().getDefaultAccount() == null) {
                showErrorIfSessionActive(getString(R.string.error), getString(R.string.no_default_account), DialogType.ERROR, 1, getString(R.string.close));
                hasErrors = true;
            }


            // A remark made only of spaces counts as empty.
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
            submitButton.setEnabled(true);
            amountInput.setError(getString(R.string.invalid_amount));
            amountInput.requestFocus();
            return false;
        }
    }

}
