/*
 * Presents the mobile-banking menu, whose click handlers open account, reward, card, loan,
 * standing-order and fixed-deposit screens, the last five only after the same session checks on
 * user status and linked accounts. The digital bank account entry runs two network fetches side by
 * side: one for customer details, which refreshes the session and keeps the passport, and one for
 * account details, which collects currencies. A shared counter lets whichever fetch succeeds
 * second make the decision. That decision either reports a pending KYC approval or asks for
 * confirmation and then starts the account-opening screen with the collected data.
 */
package kh.ipay.mobile.ui.bank.m_banking;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import api.ResponseListener;

import androidx.core.content.ContextCompat;

import device.DeviceInfo;

import dialog.DialogType;

import java.util.ArrayList;

import json.JsonMapper;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.DBAAccDetailsResponse;
import kh.ipay.mobile.models.bank.DBACurrencyData;
import kh.ipay.mobile.models.bank.DBAUserDetails;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bank.m_banking.cards.ActCardManagement;
import kh.ipay.mobile.ui.bank.m_banking.loan.ActLoan;
import kh.ipay.mobile.ui.bank.m_banking.standing_order.ActStandingOrders;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.fixed_deposit.ActFixedDepositList;
import kh.ipay.mobile.ui.profile.ActDigitalBankAccount;
import kh.ipay.mobile.ui.reward.ActReward;

import network.ResponseCode;

public class ActMBanking extends ActCommon {
    /**
     * Passport from the last successful customer fetch, sent as the "cusPassport" extra when the
     * user confirms opening an account; it stays null until that fetch succeeds.
     */
    String passport;
    /**
     * Set from the account-details response, but the KYC decision in onDsaFetchDone reads the
     * session value instead.
     */
    String kycStatus;
    /**
     * Currencies from the last account-details response; it is recreated empty at the start of
     * each fetch and sent as the "dbaCurrencyList" extra.
     */
    ArrayList<DBACurrencyData> currencyList;
    /**
     * Fetches started by loadDsa that have not yet succeeded.
     */
    private int dsaPendingFetches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_mbanking);
        setupActionBar(getString(R.string.m_banking), R.drawable.back, true, 0, false);
    }

    /**
     * Leaves through openHomeOrPending after the default back handling, the same destination as
     * the action-bar back icon.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        openHomeOrPending();
    }

    /**
     * Handles action-bar taps; only the left icon is acted on, and every tap is reported as
     * handled by returning true.
     */
    public boolean actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                openHomeOrPending();
                break;
        }
        return true;
    }

    /**
     * Opens the account list without any session checks, unlike the other menu entries, and keeps
     * this screen on the back stack.
     */
    public void loadMyAccounts(View view) {
        Intent intent = new Intent(this, ActMyBankAccounts.class);
        startActivity(intent);
    }

    /**
     * Gates the rewards screen, with the checks run in this order. A user status equal to the
     * session's required status shows an info dialog inviting registration. No associated accounts
     * shows a warning whose button is labelled add and carries requestCodeAccounts. Verified
     * accounts open the screen and finish this one. Anything else shows the no-verified-accounts
     * error. The registration and error cases both reach the final call with a close label.
     */
    public void loadRewards(View view) {
        String statusMsg = "";
        String statusDetail = "";
        DialogType dialogType = DialogType.ERROR;
        int buttonTextResId = requestCodeLogin;

        int userStatus = app.session().getUserStatus();
        if (userStatus == app.session().getRequiredStatus()) {
            statusMsg = getString(R.string.register_popup_title);
            statusDetail = getString(R.string.try_me_register_popup);
            dialogType = DialogType.INFO;
            buttonTextResId = 7;
        } else if (!app.session().hasAssociatedAccounts()) {
            statusMsg = getString(R.string.warning);
            statusDetail = getString(R.string.no_associated_accounts);
            dialogType = DialogType.WARNING;
            buttonTextResId = requestCodeAccounts;
            // Returns early so the warning is shown once, with the add label instead of close.
            showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.add));
            return;
        } else if (app.session().hasVerifiedAccounts()) {
            // finish removes this menu from the back stack, so leaving the rewards screen does not
            // return here.
            Intent intent = new Intent(this, ActReward.class);
            startActivity(intent);
            finish();
            return;
        } else {
            statusMsg = getString(R.string.error);
            statusDetail = getString(R.string.no_verified_accounts);
        }

        showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.close));
    }

    /**
     * Same checks and dialogs as loadRewards; when there are verified accounts it opens card
     * management and finishes this screen.
     */
    public void loadCards(View view) {
        String statusMsg = "";
        String statusDetail = "";
        DialogType dialogType = DialogType.ERROR;
        int buttonTextResId = requestCodeLogin;

        int userStatus = app.session().getUserStatus();
        if (userStatus == app.session().getRequiredStatus()) {
            statusMsg = getString(R.string.register_popup_title);
            statusDetail = getString(R.string.try_me_register_popup);
            dialogType = DialogType.INFO;
            buttonTextResId = 7;
        } else if (!app.session().hasAssociatedAccounts()) {
            statusMsg = getString(R.string.warning);
            statusDetail = getString(R.string.no_associated_accounts);
            dialogType = DialogType.WARNING;
            buttonTextResId = requestCodeAccounts;
            showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.add));
            return;
        } else if (app.session().hasVerifiedAccounts()) {
            Intent intent = new Intent(this, ActCardManagement.class);
            startActivity(intent);
            finish();
            return;
        } else {
            statusMsg = getString(R.string.error);
            statusDetail = getString(R.string.no_verified_accounts);
        }

        showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.close));
    }

    /**
     * Same checks and dialogs as loadRewards; when there are verified accounts it opens the loan
     * screen and finishes this one.
     */
    public void loadLoans(View view) {
        String statusMsg = "";
        String statusDetail = "";
        DialogType dialogType = DialogType.ERROR;
        int buttonTextResId = requestCodeLogin;

        int userStatus = app.session().getUserStatus();
        if (userStatus == app.session().getRequiredStatus()) {
            statusMsg = getString(R.string.register_popup_title);
            statusDetail = getString(R.string.try_me_register_popup);
            dialogType = DialogType.INFO;
            buttonTextResId = 7;
        } else if (!app.session().hasAssociatedAccounts()) {
            statusMsg = getString(R.string.warning);
            statusDetail = getString(R.string.no_associated_accounts);
            dialogType = DialogType.WARNING;
            buttonTextResId = requestCodeAccounts;
            showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.add));
            return;
        } else if (app.session().hasVerifiedAccounts()) {
            Intent intent = new Intent(this, ActLoan.class);
            startActivity(intent);
            finish();
            return;
        } else {
            statusMsg = getString(R.string.error);
            statusDetail = getString(R.string.no_verified_accounts);
        }

        showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.close));
    }

    /**
     * Same checks and dialogs as loadRewards; when there are verified accounts it opens standing
     * orders and finishes this screen.
     */
    public void loadStandingOrder(View view) {
        String statusMsg = "";
        String statusDetail = "";
        DialogType dialogType = DialogType.ERROR;
        int buttonTextResId = requestCodeLogin;

        int userStatus = app.session().getUserStatus();
        if (userStatus == app.session().getRequiredStatus()) {
            statusMsg = getString(R.string.register_popup_title);
            statusDetail = getString(R.string.try_me_register_popup);
            dialogType = DialogType.INFO;
            buttonTextResId = 7;
        } else if (!app.session().hasAssociatedAccounts()) {
            statusMsg = getString(R.string.warning);
            statusDetail = getString(R.string.no_associated_accounts);
            dialogType = DialogType.WARNING;
            buttonTextResId = requestCodeAccounts;
            showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.add));
            return;
        } else if (app.session().hasVerifiedAccounts()) {
            Intent intent = new Intent(this, ActStandingOrders.class);
            startActivity(intent);
            finish();
            return;
        } else {
            statusMsg = getString(R.string.error);
            statusDetail = getString(R.string.no_verified_accounts);
        }

        showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.close));
    }

    /**
     * Same checks and dialogs as loadRewards; when there are verified accounts it opens the
     * fixed-deposit list and finishes this screen.
     */
    public void loadFD(View view) {
        String statusMsg = "";
        String statusDetail = "";
        DialogType dialogType = DialogType.ERROR;
        int buttonTextResId = requestCodeLogin;

        int userStatus = app.session().getUserStatus();
        if (userStatus == app.session().getRequiredStatus()) {
            statusMsg = getString(R.string.register_popup_title);
            statusDetail = getString(R.string.try_me_register_popup);
            dialogType = DialogType.INFO;
            buttonTextResId = 7;
        } else if (!app.session().hasAssociatedAccounts()) {
            statusMsg = getString(R.string.warning);
            statusDetail = getString(R.string.no_associated_accounts);
            dialogType = DialogType.WARNING;
            buttonTextResId = requestCodeAccounts;
            showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.add));
            return;
        } else if (app.session().hasVerifiedAccounts()) {
            Intent intent = new Intent(this, ActFixedDepositList.class);
            startActivity(intent);
            finish();
            return;
        } else {
            statusMsg = getString(R.string.error);
            statusDetail = getString(R.string.no_verified_accounts);
        }

        showErrorIfSessionActive(statusMsg, statusDetail, dialogType, buttonTextResId, getString(R.string.close));
    }

    /**
     * Starts both fetches, then decides from the session KYC status once both have succeeded.
     * "S", in any letter case, shows the pending-approval error. Any other value opens the
     * confirmation dialog.
     */
    public void loadDsa(View view) {
        // The counter must be set before either request starts, because each success decrements
        // it; a fresh tap resets it to 2 regardless of earlier unfinished fetches.
        dsaPendingFetches = 2;
        fetchCustomerDetails();
        fetchDbaDetails();
    }

    /**
     * Called once per successful fetch. With the counter at 2, the first call leaves 1 and
     * returns, and the second brings it to 0 and decides. If either fetch fails it never calls
     * here, the counter stays above 0 and no dialog appears. Calls after the counter reaches 0 do
     * nothing because of the guard.
     */
    private void onDsaFetchDone() {
        if (dsaPendingFetches > 0 && --dsaPendingFetches == 0) {
            Log.d(String.valueOf(app.session().getKycStatus()), "loadDsa: 144");
            // Reads the KYC status that fetchCustomerDetails stored in the session, not the
            // kycStatus field. Calling equalsIgnoreCase on the literal also copes with a null
            // status, which leads to the confirmation dialog.
            if ("S".equalsIgnoreCase(app.session().getKycStatus())) {
                showError(getString(R.string.error), getString(R.string.kyc_pending_approval), DialogType.ERROR,
                        getString(R.string.close));
            } else {
                showOpenDbaDialog();
            }
        }
    }

    /**
     * Requests the digital bank account details with the session URL and device ID, copies every
     * currency into currencyList and reports success through onDsaFetchDone. Error bodies are
     * mapped the same way as in fetchCustomerDetails.
     */
    private void fetchDbaDetails() {
        // Recreated before the request so a repeated tap does not append to the currencies of an
        // earlier response.
        currencyList = new ArrayList<>();
        String dbaAccountDetailsUrl = app.session().getDbaAccountDetailsUrl();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getNetwork(this).request(null, dbaAccountDetailsUrl, deviceId, new ResponseListener() {

            @Override
            public void onRequestComplete(String result, int status) {
                showProgress(false);

                // Only HTTP 200 is parsed; any other status shows the generic server error. A 200
                // whose response code fails the success match carries an error object in the same
                // responseObject slot.
                if (status == 200) {
                    JsonMapper mapper = new JsonMapper();

                    IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);
                    // The payload is turned into a string before branching, so it can be parsed
                    // either as account data or as an error.
                    boolean success = ResponseCode.success.matches(responseObject.getResponseCode());
                    String responseJson = responseObject.getResponseObject().toString();

                    if (success) {

                        DBAAccDetailsResponse dbaAccDetailsResponse = mapper.fromJson(responseJson, DBAAccDetailsResponse.class);


                        if (dbaAccDetailsResponse.getDbaCustomerResponse() != null && dbaAccDetailsResponse.getDbaCustomerResponse().size() > 0) {
                            for (int i = 0; i < dbaAccDetailsResponse.getDbaCustomerResponse().size(); i++) {
                                DBAUserDetails dbaUserDetails = dbaAccDetailsResponse.getDbaCustomerResponse().get(i);
                            }
                        }

                        // Copies each currency into currencyList in response order.
                        for (int i = 0; i < dbaAccDetailsResponse.getCurencyList().size(); i++) {
                            DBACurrencyData dbaCurrencyData = dbaAccDetailsResponse.getCurencyList().get(i);

                            currencyList.add(dbaCurrencyData);
                        }

                        kycStatus = dbaAccDetailsResponse.getKycStatus();
                        Log.d(kycStatus, "loadDsa: 2");
                        onDsaFetchDone();

                    } else {

                        IpayError ipayError = mapper.fromJson(responseJson, IpayError.class);

                        // Error code "504" goes through showErrorIfSessionActive as a connection
                        // dialog with request code 504. Otherwise the server's message is shown,
                        // or the generic server error when there is no message.
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR,
                                    getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }

                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                            getString(R.string.close));
                }
                showProgress(false);
            }
        });
    }

    /**
     * Builds the confirmation dialog on the logout-confirm layout with an empty title; touching
     * outside does not dismiss it. Yes starts the account-opening screen with the passport and
     * currency list and closes the dialog, keeping this menu on the back stack; Cancel only closes
     * it.
     */
    private void showOpenDbaDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaces the default window background with the dialog_box drawable.
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView message = (TextView) dialog.findViewById(R.id.tvmessage);
        title.setText("");
        message.setText(getString(R.string.open_dba_confirm_msg));
        btnOk.setText(getString(R.string.yes));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActMBanking.this, ActDigitalBankAccount.class);
                intent.putExtra("cusPassport", passport);
                intent.putExtra("dbaCurrencyList", currencyList);
                Log.d(String.valueOf(currencyList), "onClick: loadDsa:");
                ActMBanking.this.startActivity(intent);
                dialog.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Loads the customer record from the session base URL plus the customer path and copies its
     * identity, KYC and DBA fields into the session, where onDsaFetchDone later reads them. Unlike
     * fetchDbaDetails, it gets the device ID through the application context.
     */
    public void fetchCustomerDetails() {

        String baseUrl = app.session().getBaseUrl();
        String path = app.session().getCustomerPath();
        // Plain concatenation, so the path must supply any separator the base URL lacks.
        String url = baseUrl + path;
        String deviceId = DeviceInfo.getDeviceId(getApplicationContext());
        showProgress(true);

        app.getNetwork(this).request(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int status) {
                showProgress(false);
                if (status == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);
                    boolean success = ResponseCode.success.matches(responseObject.getResponseCode());
                    String responseJson = responseObject.getResponseObject().toString();
                    if (success) {

                        Customer customer = mapper.fromJson(responseJson, Customer.class);
                        app.session().setCustomerId(customer.getCustomerId());
                        app.session().setFirstName(customer.getFirstName());
                        app.session().setNic(customer.getNic());
                        app.session().setPhone(customer.getPhone());
                        // This session value drives the KYC decision in onDsaFetchDone.
                        app.session().setKycStatus(customer.getKycStatus());
                        app.session().setDbaStatus(customer.getDbaStatus());
                        app.session().setLastName(customer.getLastName());
                        passport = customer.getPassport();
                        // Signals success only after the session fields are written, so the
                        // decision sees this response's KYC status.
                        onDsaFetchDone();
                    } else {

                        IpayError ipayError = mapper.fromJson(responseJson, IpayError.class);

                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR,
                                    getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                            getString(R.string.close));
                }
            }
        });
    }
}
