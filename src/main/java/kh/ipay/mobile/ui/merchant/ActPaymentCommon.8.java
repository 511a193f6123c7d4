package kh.ipay.mobile.ui.merchant;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import dialog.DialogType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bill24.Bill24OutstandingResponse;
import kh.ipay.mobile.models.bill_split.BillDetail;
import kh.ipay.mobile.models.merchant.Bill24PaymentRequest;
import kh.ipay.mobile.models.merchant.FenroTecPaymentRequest;
import kh.ipay.mobile.models.merchant.FundTransferPaymentRequest;
import kh.ipay.mobile.models.merchant.InstrumentPaymentRequest;
import kh.ipay.mobile.models.merchant.LoanRepaymentRequest;
import kh.ipay.mobile.models.merchant.NormalPaymentRequest;
import kh.ipay.mobile.models.merchant.PaymentCommonRequest;
import kh.ipay.mobile.models.merchant.PaymentSecureRequest;
import kh.ipay.mobile.models.merchant.RePaymentRequest;
import kh.ipay.mobile.models.merchant.UtilityPaymentRequest;
import kh.ipay.mobile.models.notification.RequestPayment_FTAdditionalValue;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.sendAnyone.SendAnyoneRequest;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterKyc;
import app.payment.FundTransferForm;
import app.payment.GiftRecipientHeader;
import app.merchant.MerchantType;
import app.util.AmountFormatter;
import app.widget.AmountTextWatcher;

/**
 * This is the payment screen shared by all merchant types. submitPayment picks the request class
 * from paymentType, and onActivityResult routes the results of the screens it starts by request
 * code.
 */
public class ActPaymentCommon extends ActCommon {
    private String payeeAccToken;
    RadioButton bakongRadio;
    LinearLayout currencyLayout;
    private Bill24OutstandingResponse bill24OutstandingResponse;
    private String feeAmount;
    public MerchantType paymentType;
    private String totalOutstanding;
    private String currency;
    private String paymentToken;
    private ArrayList<Bill24OutstandingResponse> bill24OutstandingResponses;
    private PaymentSecureRequest secureRequest;
    TextView payeeNameView, outstandingView;
    EditText amountInput, remarkInput, accountInput, accountNumberField, accountInput2, altAccountInput,
            editPayerMobile;
    String contactName;
    protected GiftRecipientHeader giftHelper;
    protected FundTransferForm accountSettings;
    RequestPayment_FTAdditionalValue additionalValue;
    RelativeLayout layoutFavorite, fundTransferLayout;
    BillDetail billDetail;
    Button submitButton, usdButton, khrButton, thbButton;
    boolean feeEnabled, customerRequired;
    private String instrumentRef;
    protected CurrencyTypes currencyType;
    int utilityMerchantId, bankId;
    String upid, amount;
    boolean rftEnabled, fastEnabled, bakongEnabled, fromNfc;
    int favId, benefId;
    HashMap<String, String> bankCodeMap;
    Boolean isBankAccLoaded;
    int accStatus;
    boolean confirmed;
    private boolean feesLoaded, isDirty;
    private int errorCode;
    private boolean isScheduled, fundTransferMode;

    public void submitPayment() {
        // build the base payment request using PaymentCommonRequest
        PaymentCommonRequest baseReq = new PaymentCommonRequest();
        baseReq.setPlatform("Android");
        baseReq.setPayer(amount != null ? amount : ApiClient.getSession().getUserUpid());
        baseReq.setTxnCurrencyType(currencyType.name());
        baseReq.setRemark(remarkInput.getText().toString());
        // Commas are stripped before parsing, so "1,234.5" becomes 1234.5 and is sent as
        // "1234.50". Empty or non-numeric text throws NumberFormatException here, before any
        // request exists. Locale.ENGLISH keeps the dot as the decimal separator whatever the
        // device locale.
        double amountValue = Double.parseDouble(amountInput.getText().toString().replace(",", ""));
        baseReq.setAmount(String.format(Locale.ENGLISH, "%.2f", amountValue));

        Object obj = null;
        // True only when the fund-transfer form marks the payee as an iPay customer. Such a
        // transfer is sent as a plain NormalPaymentRequest to that customer's payeeUpid, not as a
        // bank transfer.
        boolean isExternalTransfer = accountSettings != null && accountSettings.isIpayCustomer;

        if (paymentType == MerchantType.Normal_merchant || paymentType == MerchantType.Customer_payment) {
            // use NormalPaymentRequest for standard payments
            NormalPaymentRequest normalRequest = new NormalPaymentRequest(baseReq);
            normalRequest.setPayee(upid);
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
            // The Bill24 request is used when fees or customer lookup apply. Its feeAmount is the
            // value stored when a currency was last picked in clickCurrencyType.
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
                // In send-to-mobile mode, the FundTransferPaymentRequest built above is dropped
                // and replaced by a SendAnyoneRequest. It is not built from baseReq, so each field
                // is copied by hand. A field later added to PaymentCommonRequest must be copied
                // here as well, or it is lost.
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
                    // Scheduled transfers identify the payee by payeeAccToken and never send an
                    // account number. Mobile numbers are added only when the Bakong option is
                    // checked.
                    if (isScheduled) {
                        ftPaymentRequest.setPayeeAccToken(payeeAccToken);
                        ftPaymentRequest.setIsSchedulerTxn("Y");
                        if ((rftEnabled || bakongEnabled) && bakongRadio.isChecked()) {
                            // With RFT, both numbers go through formatMobileNumber. With Bakong
                            // alone, the raw text is sent.
                            if (rftEnabled) {
                                ftPaymentRequest.setPayeeMobile(formatMobileNumber(altAccountInput.getText().toString()));
                                ftPaymentRequest.setPayerMobile(formatMobileNumber(editPayerMobile.getText().toString()));
                            } else {
                                ftPaymentRequest.setPayeeMobile(altAccountInput.getText().toString());
                                ftPaymentRequest.setPayerMobile(editPayerMobile.getText().toString());
                            }
                        }
                    } else {
                        ftPaymentRequest.setIsSchedulerTxn("N");
                        if ((rftEnabled || bakongEnabled) && bakongRadio.isChecked()) {
                            if (rftEnabled) {
                                ftPaymentRequest.setPayeeMobile(formatMobileNumber(altAccountInput.getText().toString()));
                                ftPaymentRequest.setPayerMobile(formatMobileNumber(editPayerMobile.getText().toString()));
                            } else {
                                ftPaymentRequest.setPayeeMobile(altAccountInput.getText().toString());
                                ftPaymentRequest.setPayerMobile(editPayerMobile.getText().toString());
                            }

                        } else {
                            // The account number is sent only for immediate transfers that do not
                            // take the mobile-number path.
                            ftPaymentRequest.setPayeeAccountNo(accountNumberField.getText().toString());
                        }
                    }
                    ftPaymentRequest.setPayeeBankId(bankId);
                    ftPaymentRequest.setIsBeneficiaryAccNo("N");
                    // IsTxnViaBeneficiaryId follows feesLoaded, not whether an id exists. A
                    // beneficiary id of 0 means none, so it is left unset.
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
            if (giftHelper.isIpayUser) {
                NormalPaymentRequest giftRequest = new NormalPaymentRequest(baseReq);
                obj = giftRequest;
                giftRequest.setPayee(upid);
                giftRequest.setGiftId(giftHelper.gift.getId());
                giftRequest.setIsGiftPayment("Y");
                // prevent payment to same account
                if (giftRequest.getPayee().equalsIgnoreCase(giftRequest.getPayer())) {
                    submitButton.setEnabled(true);
                    showError(getString(R.string.error), getString(R.string.err_same_account_pay), DialogType.ERROR,
                            getString(R.string.close));
                    return;
                }
            } else {
                // This uses the same hand copy as the send-to-mobile transfer. The gift id and
                // gift flag ride on the copy, and the currency is set separately below.
                SendAnyoneRequest sendAnyoneRequest = new SendAnyoneRequest();
                obj = sendAnyoneRequest;
                sendAnyoneRequest.setPayer(baseReq.getPayer());
                sendAnyoneRequest.setAmount(baseReq.getAmount());
                sendAnyoneRequest.setRemark(baseReq.getRemark());
                sendAnyoneRequest.setPlatform(baseReq.getPlatform());
                sendAnyoneRequest.setLatitude(baseReq.getLatitude());
                sendAnyoneRequest.setLongitude(baseReq.getLongitude());
                sendAnyoneRequest.setMobileNo(giftHelper.payee.getPayeeMobileNo().trim());
                sendAnyoneRequest.setPayeeName(giftHelper.recipient.getName());
                sendAnyoneRequest.setIsGiftPayment("Y");
                sendAnyoneRequest.setGiftId(giftHelper.gift.getId());

                sendAnyoneRequest.setTxnCurrencyType(currencyType.name());
            }
        } else if (paymentType == MerchantType.Loan_against_FD_repayment) {
            LoanRepaymentRequest loanRepaymentRequest = new LoanRepaymentRequest(baseReq);
            obj = loanRepaymentRequest;
            loanRepaymentRequest.setBeneficiaryName(payeeNameView.getText().toString());
            loanRepaymentRequest.setPayeeAccountNo(accountInput.getText().toString());
            loanRepaymentRequest.setLoanNo(getIntent().getStringExtra("loan_no"));
        } else {
            return;
        }
        // Every branch that reaches this point has assigned obj. The early returns above skip
        // submission entirely.
        submitSecureRequest(obj);

    }

    public void confirmSecurePayment() {
        submitSecurePayment(secureRequest);

    }

    public boolean actionBarClick(View v) {
        int id = v.getId();
        if (id == R.id.ivActionBarLeft) {
            // When the screen was opened from NFC or a notification, back opens home or the
            // pending screen instead of just finishing. Every click is reported as handled.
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
        RePaymentRequest request = new RePaymentRequest();
        request.setPlatform("Android");
        request.setRemark(remarkInput.getText().toString());
        // Location is always sent as 0.0 for repayments, and a missing transaction_id extra is
        // sent as -1.
        request.setLatitude("0.0");
        request.setLongitude("0.0");
        request.setAmount(AmountTextWatcher.stripCommas(amountInput.getText().toString().replace(",", "")));
        request.setTxnCurrencyType(currencyType.name());
        request.setTransactionId(getIntent().getIntExtra("transaction_id", -1));
        request.setPayer(amount);
        request.setCustomerId(ApiClient.getSession().getCustomerId());
        // This follows the same precedence as the fund-transfer path. FAST is sent through
        // requestPayment instead of submitSecureRequest. If no method is enabled, the repayment is
        // not sent.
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

    /**
     * An unrecognised view id sets the currency to null and draws all three buttons unselected.
     * currencyType is assigned before loadBalance() runs. Bill selection below needs both a
     * non-null currency and a loaded bill list.
     */
    public void clickCurrencyType(View v) {
        CurrencyTypes currencytype = null;
        int id = v.getId();
        if (id == R.id.btnCurUsd) {
            currencytype = CurrencyTypes.USD;
        } else if (id == R.id.btnCurThb) {
            currencytype = CurrencyTypes.THB;
        } else if (id == R.id.btnCurKhr) {
            currencytype = CurrencyTypes.KHR;
        }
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
        loadBalance();

        Log.d(String.valueOf(isDirty), "onItemSelected: loadBalance: bool isExternalBank ");
        if (feeEnabled || customerRequired) {
            if (currencyType != null) {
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
                            // The amount field is only ever enabled here, never disabled. Once a
                            // bill allowing partial or exceed payment is picked, the field stays
                            // editable after switching to a bill that allows neither.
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
        // The favourite panel toggles only while errorCode is 0.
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

        // Because of short-circuiting, accountInput.onTouchEvent sees the event only when the
        // normal dispatch did not consume it.
        return ret || accountInput.onTouchEvent(ev);
    }

    public void showServiceFeeDialog(String fees, PaymentSecureRequest request) {
        final Dialog dialog = new Dialog(this);
        // The dialog cannot be dismissed by an outside touch, so the user must choose. Confirm
        // sends the given request, and Cancel re-enables submit. The message reads the charge
        // text, then for example "USD 0.50", then the fee text.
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

    /**
     * Results are routed by request code, and a result code not listed under its request code is
     * ignored. 1050 and 1062 act whatever the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Clearing the task leaves the main screen as the only activity, opened with
                // try_me set to "hide".
                Intent intent = new Intent(this, ActMainScreen.class).putExtra("try_me", "hide")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // After a successful result, the repayment is retried when confirmed is set.
                // Otherwise the full payment is rebuilt from the current field values. Cancelling
                // only re-enables submit.
                if (confirmed)
                    submitRePayment();
                else
                    submitPayment();
            } else if (resultCode == RESULT_CANCELED) {
                submitButton.setEnabled(true);
            }
        } else if (requestCode == 2) {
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
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 7) {
            // Result code 301 logs out and requires login again, 302 logs out without it, and 300
            // just closes the screen.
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
            if (resultCode == 1029) {
                openHomeOrPending();
            } else if (resultCode == 1033) {
                openFavourite();
            }
        } else if (requestCode == 1031) {
            if (resultCode == RESULT_OK) {
                String accLevel = data.getStringExtra("nick_name");
                saveFavourite(accLevel, getIntent().getStringExtra("additionalApi"));
            }
        } else if (requestCode == 1049) {

            if (data != null) {
                ContactNumber contactNumber = new ContactNumber();

                // In fund-transfer mode, the picked contact's full details replace the empty
                // ContactNumber and its name is kept. Otherwise only the number is filled in. The
                // listener is told only while the fund-transfer layout is visible.
                if (fundTransferMode) {
                    accountSettings.isSendAnyoneSelected = true;
                    contactNumber = (ContactNumber) data.getSerializableExtra("contact_number_details");
                    contactName = contactNumber.getName();
                } else {
                    contactNumber.setContactNumber(data.getStringExtra("contact_number"));
                }
                altAccountInput.setText(data.getStringExtra("contact_number"));

                if (accountSettings != null && fundTransferLayout.getVisibility() == View.VISIBLE) {
                    accountSettings.contactListener.onContactSelected(contactNumber, "send_anyone");
                    loadBalance();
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
                // An OK result asks for READ_CONTACTS again under request code 1012, and
                // cancelling closes the screen.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1012);
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }
}
