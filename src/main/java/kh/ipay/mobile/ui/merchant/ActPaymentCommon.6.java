package kh.ipay.mobile.ui.merchant;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;
import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.BakongAccountValidation;
import kh.ipay.mobile.models.merchant.BakongAccountValidationResponse;
import kh.ipay.mobile.models.merchant.PaymentSecureRequest;
import kh.ipay.mobile.models.merchant.RePaymentRequest;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.payment.FtExternalTImeChek;
import kh.ipay.mobile.models.payment.PaymentSummary;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

import network.RequestPriority;
import network.ResponseCode;
import api.ResponseListener;
import device.DeviceInfo;
import dialog.DialogType;
import app.merchant.MerchantType;
import util.AmountUtils;

/**
 * Shared base for merchant payment screens. It validates payee accounts, loads the payee bank,
 * checks whether a payment can run now, and hands a PaymentSummary to ActPaymentSummary.
 */
public class ActPaymentCommon extends ActCommon {

    TextView payeeNameView;
    EditText accountInput, amountInput, accountNumberField, accountInput2, altAccountInput;
    int requestCode;
    ArrayList<Bank> banks;
    ImageView statusIcon;
    Button khrButton, submitButton;
    protected CurrencyTypes currencyType;
    Bank selectedBank;
    private int errorCode;
    private boolean isDirty, loading;

    private PaymentSecureRequest secureRequest;
    Spinner bankSpinner, accountSpinner;
    public MerchantType paymentType;

    ArrayList<AssociatedBankAccount> associatedAccounts;

    String bankCode;
    RadioButton bakongRadio;
    String logoUrl;
    private TransactionType transactionType;
    private String paymentTitle;
    String kycStatus;
    String kycMessage;
    boolean customerRequired;
    private String feeAmount;

    boolean rftEnabled;
    boolean fastEnabled;
    boolean bakongEnabled;
    Boolean accountsLoaded;
    int bankIndex;
    int accStatus;
    boolean confirmed;
    boolean feeEnabled;

    /**
     * Asks the server whether the transaction is possible at this time. Only a "Y" answer submits
     * the encrypted request. Any other answer shows the timing popup, which receives the same
     * request.
     */
    private void requestPayment(final RePaymentRequest request) {

        String token = app.getSession().getToken();
        String deviceId = DeviceInfo.getDeviceId(this);


        showProgress(true);
        app.getApiClient(app.getBaseContext()).send(null, token, deviceId, new ResponseListener() {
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
                        // Compared case-insensitively, so "y" also proceeds. Every other value,
                        // including "N", goes to the popup.
                        if (ipayRespToCheck.getIsTxnPossible().equalsIgnoreCase("Y")) {
                            submitSecureRequest(request);
                        } else {
                            showRepaymentTimePopup(ipayRespToCheck,request);
                        }
                    } else {
                        IpayError ipayError = jsonMapper.fromJson(strData, IpayError.class);
                        // Error code "504" is treated as a connectivity failure, and that dialog
                        // only appears while the session is active.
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
                // The spinner is hidden after the success, error and non-200 paths alike.
                showProgress(false);
            }
        });

    }

    /**
     * Serialises the request to JSON, encrypts it and keeps the wrapper in secureRequest. Routing
     * order matters: confirmed is checked before the payment type. A confirmed loan repayment
     * therefore goes to the fee check, not to submitSecurePayment.
     */
    private void submitSecureRequest(Object request) {

        JsonMapper mapper = new JsonMapper();
        String requestJson = mapper.toJson(request);
        //encrypt the request
        String encrypted = app.getSecurity().encrypt(requestJson);

        secureRequest = new PaymentSecureRequest();
        secureRequest.setContent(encrypted);

        if (confirmed) {
            checkTransactionFee(secureRequest);
        } else if (paymentType == MerchantType.Loan_against_FD_repayment) {
            submitSecurePayment(secureRequest);
        } else {
            submitPayment(secureRequest);
        }
    }

    /**
     * The bank is picked by spinner position, so banks must stay index-aligned with the spinner
     * entries. The account regex is checked first. Mandatory validation then takes priority over
     * RFT/Bakong network checks.
     */
    private void validateAccount() {

        try {
            Bank bank = banks.get(bankSpinner.getSelectedItemPosition());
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
                    // No validation is needed for this bank, so the account is marked valid
                    // straight away and submit is unlocked.
                    accountInput2.setEnabled(true);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageDrawable(getDrawable(R.drawable.ico_success));
                    submitButton.setEnabled(true);
                    submitButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
                }
            } else {
                // A number that does not match the pattern is not flagged here. Any error is
                // cleared, the status icon is hidden and submit stays usable.
                accountInput2.setEnabled(true);
                accountNumberField.setError(null);
                statusIcon.setVisibility(View.INVISIBLE);
                submitButton.setEnabled(true);
                submitButton.setBackground(getDrawable(R.drawable.register_step_one_btn));
            }
        } catch (Exception e) {
            // Any exception, such as a spinner position outside banks, is only printed and leaves
            // the screen as it was.
            e.printStackTrace();
        }

    }

    /**
     * Validates the Bakong wallet with the no-login token. On success it builds the payment
     * summary and opens ActPaymentSummary with request code 1032. The result comes back to
     * onActivityResult under that code.
     */
    private void validateBakongAccount(final String accountNo, final String amount, final String currency) {
        String token = app.getSession().getNoLoginToken();
        String deviceId = DeviceInfo.getDeviceId(this);
        BakongAccountValidation bakongAccountValidation = new BakongAccountValidation();
        bakongAccountValidation.setAccountWelletId(accountNo);
        bakongAccountValidation.setTransactionAmount(amount);
        bakongAccountValidation.setTransactionCurrency(currency);

        showProgress(true);
        app.getApiClient(this).sendValidation(bakongAccountValidation, token, deviceId, new ResponseListener() {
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
                            // The KYC fields are stored on the activity as well as passed into the
                            // summary.
                            kycStatus = validationResponse.getKycStatus();
                            kycMessage = validationResponse.getKycMessage();
                            PaymentSummary data = new PaymentSummary();
                            //set paymentSummary data
                            data.setLogo(logoUrl);
                            data.setPaymentTitle(paymentTitle);

                            // With exactly one associated account the spinner is not read.
                            // Otherwise the payer is matched by the selected spinner nickname. The
                            // first match wins, so duplicate nicknames resolve to the earliest
                            // account. With no match, the payer fields stay unset.
                            if (associatedAccounts.size() != 1) {
                                String temNickName = accountSpinner.getSelectedItem().toString();
                                for (int i = 0; i < associatedAccounts.size(); i++) {
                                    if (associatedAccounts.get(i).getNickname().equals(temNickName)) {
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
                                // The alternate account field is used only when RFT or Bakong is
                                // enabled and the Bakong radio is checked. Otherwise the main
                                // account number is used.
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
                                // Other merchant types carry no payee account number, so an empty
                                // string is sent.
                                data.setPayeeAccNo("");
                            }
                            data.setCurrencyType(currencyType.name());
                            // Commas are removed before AmountUtils.stripCommas, so "1,250.00"
                            // reaches it as "1250.00".
                            data.setAmount(AmountUtils.stripCommas(amountInput.getText().toString().replace(",", "")));

                            // The fee is shown when either flag is set, so feeAmount must be
                            // non-null in that case.
                            if (feeEnabled || customerRequired) {
                                data.setShouldShowFee(true);
                                data.setFeeAmount(AmountUtils.stripCommas(feeAmount.replace(",", "")));
                            }
                            //add kyc status code in the summary data
                            if (kycStatus != null) {
                                // The message is copied only together with a non-null status.
                                data.setKycStatus(kycStatus);
                                data.setKycMessage(kycMessage);
                            }
                            //start intent
                            Intent paymentIntent = new Intent(ActPaymentCommon.this, ActPaymentSummary.class);
                            // PaymentSummary is passed as an extra under the key "summary"; the
                            // summary screen reads it from there.
                            paymentIntent.putExtra("summary", data);
                            //start activity for result
                            startActivityForResult(paymentIntent, 1032);

                        } else {
                            // Submit is re-enabled on every failure path so the user can try
                            // again.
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
                        // The non-200 body is expected to carry the same error envelope as a
                        // failed 200 response.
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
                    // A failure while building the summary is reported by parsing the response
                    // again as an error envelope.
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
     * Fetches the whole bank list with the bank-list token but keeps only the bank whose id equals
     * bankId. The spinner then holds just that bank and is made non-clickable. If no id matches,
     * nothing is populated and no error is shown.
     */
    public void loadBank(final int bankId) {
        String token = app.getSession().getBankListToken();
        String deviceId = DeviceInfo.getDeviceId(this);

        showProgress(true);
        app.getApiClient(this).send(null, token, deviceId, new ResponseListener() {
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
                                // These flags use exact, case-sensitive "Y" checks, unlike the
                                // case-insensitive checks in validateAccount.
                                fastEnabled = bank.getIsFastEnabled().equals("Y");
                                rftEnabled = bank.getIsRftEnabled().equals("Y");
                                bakongEnabled = bank.getIsBakongEnabled().equals("Y");
                                // Called after all three flags are set, so the transfer options
                                // reflect the loaded bank.
                                updateTransferOptions();
                                tempBanks.add(selectedBank);
                                bankSpinner.setClickable(false);
                                populateBanks(tempBanks);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // A body that does not parse as a bank list is read as an error envelope
                        // instead.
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

                // The spinner is hidden for both the 200 and the non-200 outcome.
                showProgress(false);
            }
        });
    }
}
