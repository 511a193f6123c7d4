package kh.ipay.mobile.ui.merchant;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import dialogs.DialogType;
import favourites.ApiCallback;
import favourites.FavouriteApi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.bill_split.BillDetail;
import kh.ipay.mobile.models.favourite.FundtransferFavRequest;
import kh.ipay.mobile.models.favourite.MerchantFavRequest;
import kh.ipay.mobile.models.favourite.UtilityFavRequest;
import kh.ipay.mobile.models.merchant.MerchantBranch;
import kh.ipay.mobile.models.payment.CurrencyTypes;
import kh.ipay.mobile.models.payment.TransLimitCusMerchant;
import kh.ipay.mobile.models.payment.TransLimitFundTranfer;
import kh.ipay.mobile.models.payment.TransLimitInstrument;
import kh.ipay.mobile.models.payment.TransLimitSendAnyOne;
import kh.ipay.mobile.models.payment.TransLimitUtility;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import responses.ResponseStatus;
import app.payment.FundTransferForm;
import app.payment.FundTransferType;
import app.payment.GiftRecipientHeader;
import app.merchant.MerchantType;

/**
 * Shared screen logic for merchant, utility, instrument, gift and fund-transfer payments.
 * paymentType picks the limit request and favourite type, and the rftEnabled, fastEnabled and
 * bakongEnabled flags hold the chosen fund-transfer channel, with at most one set at a time.
 */
public class ActPaymentCommon extends ActCommon {

    EditText amountInput;
    EditText accountInput;
    EditText accountNumberField;
    EditText accountInput2;
    EditText altAccountInput;
    Spinner merchantBranchSpinner;
    Spinner bankSpinner;
    LinearLayout merchantBranchLayout;
    LinearLayout externalBankLayout;
    Button firstOptionButton;
    Button fastButton;
    Button bakongButton;
    ImageView checkIcon;
    ImageView pendingIcon;
    ImageView bakongIcon;
    LinearLayout currencyLayout;
    LinearLayout mobileNoLayout;
    LinearLayout benefAcNoLayout;
    LinearLayout payerMobileLayout;
    RadioButton bakongRadio;
    protected CurrencyTypes currencyType;
    protected FundTransferForm accountSettings;
    protected GiftRecipientHeader giftHelper;
    Button khrButton, usdButton, thbButton;
    BillDetail billDetail;
    private LinearLayout balanceLayout;
    private String instrumentRef;
    public MerchantType paymentType;

    int utilityMerchantId;
    String upid, amount;
    private boolean feesLoaded, isDirty, isScheduled;
    private String accFormat;
    Boolean isBankAccLoaded, accountsLoaded;
    String accountNumber, accountNumberAlt;
    HashMap<String, String> bankCodeMap;
    int bankId, bankIndex, bankStatus, accStatus;
    boolean confirmed, customerRequired, rftEnabled, accountMode, mobileMode, fastEnabled, bakongEnabled;
    private boolean fundTransferMode;

    /**
     * Sends the limit request that matches paymentType. Nothing is requested while currencyType is
     * null, and bankStatus is counted only when a currency is set.
     */
    private void buildTransactionLimit() {

        if (currencyType != null) {
            bankStatus = bankStatus + 1;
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
                // isDirty marks that the bank has at least one channel. Without it the channel is
                // sent as null. RFT is checked before Bakong and Bakong before FAST, so if several
                // flags were true RFT would win.
                if (isDirty) {
                    if (rftEnabled) {
                        if (mobileMode) {
                            limitObj.setChannel("RFT_MOB");
                            // An RFT mobile payee comes from accountNumber and a Bakong one from
                            // accountNumberAlt, so each mode must fill its own field before limits
                            // load.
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
                    limitObj.setChannel(null);
                }
                loadTransactionLimits(limitObj);
            } else if (paymentType == MerchantType.Loan_against_FD_repayment) {
                balanceLayout.setVisibility(View.GONE);
            } else if ((paymentType == MerchantType.Fund_transfer && fundTransferMode) || paymentType == MerchantType.Gift) {
                boolean isIpayCustomer = accountSettings != null && accountSettings.isIpayCustomer;
                if((giftHelper != null && giftHelper.isIpayCustomer) || isIpayCustomer){
                    TransLimitCusMerchant limitObj = new TransLimitCusMerchant();
                    limitObj.setPayer(amount);
                    // With fundTransferMode the payee UPID is read from accountSettings, so
                    // accountSettings must be set in that mode.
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

    /**
     * Fills the bank spinner. A bankId that is already set locks the spinner on that bank.
     * Otherwise the first bank becomes bankId, so the list must not be empty in that case.
     */
    private void setupBankSpinner(ArrayList<Bank> bankDetail) {

        List<Integer> mIdList = new ArrayList<>();
        List<String> mNameList = new ArrayList<>();
        int defaultIndex = 0;
        for (Bank b : bankDetail) {
            // defaultIndex is the position the matching bank takes in mIdList. For example, if
            // bankId is the third bank, it becomes 2. If no bank matches, it stays 0.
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
        isBankAccLoaded = true;
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Android also calls this for the initial selection after the adapter is set, and
            // bankIndex counts every call.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                bankIndex++;
                // Once fees are loaded, the payment is confirmed, or it is scheduled, bankId and
                // the channel buttons are left as they are. Only the amount and currency
                // enablement and the limits are refreshed.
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
                // A bank whose three flags are all "N" has no external channel, so the channel row
                // is hidden. A flag holding anything other than "Y" still hides that one button.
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
                // Priority when a bank is picked: all three channels means the user must choose,
                // so the amount stays locked except in fundTransferMode. Otherwise FAST is
                // preselected before RFT, and RFT before Bakong.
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
                // Currency falls back to KHR unless the intent carries a "schedule" extra, so a
                // scheduled payment keeps its currency. The intent must have extras.
                if (!getIntent().getExtras().containsKey("schedule")) selectCurrency("KHR");

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });


    }

    /**
     * Fills the branch spinner. A single branch is loaded at once and its spinner hidden, with no
     * listener attached. With several branches, the bank account is loaded each time a branch is
     * selected.
     */
    private void setupBranchSpinner(ArrayList<MerchantBranch> merchantBranches) {

        List<String> branchNames = new ArrayList<>();
        List<Integer> branchIds = new ArrayList<>();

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

        if (mobileNo.substring(0, 4).equalsIgnoreCase("+855")) {
            mobileNo = "0" + mobileNo.substring(4);
        } else if (mobileNo.substring(0, 3).equalsIgnoreCase("855")) {
            mobileNo = "0" + mobileNo.substring(3);
        } else if (!mobileNo.substring(0, 1).equalsIgnoreCase("0")) {
            mobileNo = "0" + mobileNo;
        }
        return mobileNo;
    }

    /**
     * Saves the current payee as a favourite. Instrument merchants are saved under the
     * Normal_merchant favourite type by UPID.
     */
    private void saveFavourite(String favAlias, String isUtiAcChangeable) {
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
                    if (ResponseStatus.success.matches(response.getResponseCode())) {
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
                    if (ResponseStatus.success.matches(response.getResponseCode())) {
                        showProgress(false);
                        showError(getString(R.string.success), getString(R.string.fav_save_success), DialogType.SUCCESS, getString(R.string.err_continue));
                        openHomeOrPending();
                    }

                }
            });
        } else if (paymentType == MerchantType.Fund_transfer) {
            // validateInputs returning true stops the save.
            if (validateInputs())
                return;
            FundtransferFavRequest favReq = new FundtransferFavRequest();
            favReq.setPayeeBankId(bankId);
            favReq.setBeneficiaryId(0);
            favReq.setIsBeneficiaryAccNo("N");
            favReq.setBeneficiaryName(accountInput2.getText().toString());
            favReq.setIsTxnViaBeneficiaryId("N");
            favReq.setNickname(favAlias);

            // The saved channel is checked in the order RFT, then FAST, then Bakong.
            if (rftEnabled) {
                favReq.setTxnChannel(FundTransferType.RFT.name());
            } else if (fastEnabled) {
                favReq.setTxnChannel(FundTransferType.FAST.name());
            } else if (bakongEnabled) {
                favReq.setTxnChannel(FundTransferType.BAKONG.name());
            }

            // A mobile payee is stored only for RFT or Bakong with the mobile option checked. RFT
            // numbers go through formatPhone and Bakong numbers are stored as typed. Every other
            // case stores the account number field.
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
                    if (ResponseStatus.success.matches(response.getResponseCode())) {
                        showError(getString(R.string.success), getString(R.string.fav_save_success), DialogType.SUCCESS, getString(R.string.err_continue));
                        openHomeOrPending();
                    }

                }
            });
        }

    }

    /**
     * Makes Bakong the only active channel. Bakong allows KHR and USD but not THB.
     */
    private void selectBakongOption(boolean fromSpinner) {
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
        lockAccountFields();
        amountInput.setEnabled(true);
        usdButton.setEnabled(true);
        thbButton.setEnabled(false);
        khrButton.setEnabled(true);
        // When the call comes from the spinner, the other channel buttons are disabled so the
        // choice cannot be switched.
        if(fromSpinner){
            fastButton.setEnabled(false);
            firstOptionButton.setEnabled(false);
        }
        // The account is checked only before fees are loaded or the payment is confirmed.
        if (!feesLoaded && !confirmed)
            validateAccount();
    }

    /**
     * Makes FAST the only active channel. FAST is KHR-only, so the currency row is hidden and KHR
     * is forced, and only the beneficiary account field is shown.
     */
    private void selectFastOption(boolean fromSpinner) {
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

}
