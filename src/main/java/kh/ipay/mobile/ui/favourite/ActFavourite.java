/*
 * Lets the user add or edit a favourite payee whose kind comes from the "payee_type" extra: normal
 * merchant, utility merchant or fund transfer. When adding a normal merchant, onCreate takes a
 * branch from the "branch_id" extra or gets one through loadBranches and showBranchChoices.
 * loadMerchantUpid then fetches that branch's bank account to fill merchantUpid, which
 * favSaveClick sends with the nickname through FavouriteApi. Editing updates the favourite with id
 * favId instead. Utility and fund transfer favourites are checked and saved by their form objects,
 * which get this activity as listener, and onFavouriteSaved returns the nickname and response to
 * the caller as the activity result.
 */
package kh.ipay.mobile.ui.favourite;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import json.JsonMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import api.ResponseListener;

import app.merchant.MerchantType;

import app.payment.FundTransferForm;
import app.payment.UtilityAccountForm;

import device.DeviceInfo;

import dialog.DialogType;

import network.ResponseCode;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.favourite.MerchantFavRequest;
import kh.ipay.mobile.models.favourite.MerchantFavResponse;
import kh.ipay.mobile.models.merchant.MerchantBranch;
import kh.ipay.mobile.models.merchant.MerchantBranchBankAcc;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.share.ActSelectContact;
import kh.ipay.mobile.util.entity.RoundedImageView;

import callback.ApiCallback;
import api.FavouriteApi;

import org.json.JSONArray;

import app.billing.FavouriteListener;

import image.ImageLoader;

import androidx.core.content.ContextCompat;

/**
 * Fav page for save and update
 */
public class ActFavourite extends ActCommon implements FavouriteListener {

    private TextView merchantNameView;
    /**
     * Set once in onCreate by a case-insensitive match of the "payee_type" extra against the enum
     * names; it stays null when nothing matches.
     */
    private MerchantType payeeType;
    /**
     * Built only for utility merchants, so it is null for the other payee types.
     */
    private UtilityAccountForm utilityForm;
    private RoundedImageView merchantImageView;
    private EditText nicknameInput;
    private String logoUrl = null;
    Spinner branchSpinner;
    private LinearLayout utilityLayout, branchLayout;
    private RelativeLayout fundTransferLayout, creditCardLayout;
    /**
     * True when the "isEdit" extra is set; edit mode skips the branch and UPID lookups and turns a
     * save into an update of favId.
     */
    private boolean editMode;
    /**
     * merchantId comes from the "id" extra and goes into both request URLs; favId comes from
     * "favId", 0 when absent, and is used only to update a normal-merchant favourite.
     */
    int merchantId, favId;
    Button payButton;
    /**
     * Built only for fund transfers, so it is null for the other payee types.
     */
    private FundTransferForm fundTransferForm;
    /**
     * Branch whose UPID was last requested; it is -1 until then, and onCreate treats 0 or -1 from
     * the "branch_id" extra as no branch given.
     */
    int branchId = -1;
    /**
     * Bank-account UPID of the chosen branch, filled only by a successful loadMerchantUpid
     * response for the latest branch.
     */
    String merchantUpid;

    /**
     * Offers the branches of merchantId: a single branch is used directly with its picker hidden,
     * otherwise the spinner lists branch names and picking one loads its UPID. An empty list takes
     * the spinner path with no items, so no UPID is loaded and a later add shows the server error.
     */
    private void showBranchChoices(final ArrayList<MerchantBranch> branchList) {

        // Filled in the same order as branchNames, so one spinner position indexes both lists;
        // branches with ids 7 and 9 give position 1 → id 9.
        final List<Integer> branchIds = new ArrayList<>();
        List<String> branchNames = new ArrayList<>();
        if (branchList.size() == 1) {
            loadMerchantUpid(branchList.get(0).getId());
            branchLayout.setVisibility(View.GONE);
        } else {
            for (MerchantBranch branch : branchList) {
                branchIds.add(branch.getId());
                branchNames.add(branch.getBranchName());
            }
            branchLayout.setVisibility(View.VISIBLE);
            ArrayAdapter<String> branchListAdapter = new
                    ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, branchNames);
            branchListAdapter.
                    setDropDownViewResource(
                            android.R.layout.simple_dropdown_item_1line);
            // Android's Spinner normally reports its initial selection once laid out, so the first
            // branch's UPID loads without a tap.
            branchSpinner.setAdapter(branchListAdapter);
            // items selection listener
            branchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent,
                                           View view, int position, long id) {

                    // This local shadows the field; loadMerchantUpid stores the chosen id in the
                    // field itself.
                    int branchId = branchIds.get(position);
                    loadMerchantUpid(branchId);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // On nothing selected
                }
            });
        }
    }

    /**
     * Fetches the bank account of one branch of merchantId and keeps its UPID. For merchantId 12
     * and branchId 3 the URL is the merchant URL + "/12" + branch path + "/3" + bank-account path.
     */
    public void loadMerchantUpid(final int branchId) {
        String url = AppContext.getUrlConfig().getMerchantUrl()
                + "/" + merchantId + AppContext.getUrlConfig().getBranchPath() + "/" + branchId
                + AppContext.getUrlConfig().getBankAccountPath();

        // Recorded before sending so the callback can tell whether its branch is still the latest
        // one asked for.
        this.branchId = branchId;
        // Cleared so the previous branch's UPID cannot be saved for the new branch, and an add is
        // refused while this lookup is pending or after it fails.
        merchantUpid = null;
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        AppContext.getClient(this).sendRequest(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                // Only HTTP 200 bodies are parsed; any other code shows the generic server error.
                if (responseCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject ipayResponse =
                            jsonMapper.fromJson(response,
                                    IpayResponseObject.class);
                    // Inside a 200 body the server's own response code decides whether
                    // responseObject holds the bank account or an IpayError.
                    boolean success = ResponseCode.success.matches(ipayResponse.getResponseCode());
                    String responseObject = ipayResponse.getResponseObject().toString();
                    if (success) {

                        MerchantBranchBankAcc bankAcc = jsonMapper.fromJson(responseObject, MerchantBranchBankAcc.class);
                        // This is the only place merchantUpid is set. Until it runs, favSaveClick
                        // does not add the favourite.
                        if (branchId == ActFavourite.this.branchId) {
                            // Reached only when no later call has changed the branchId field, so a
                            // slow reply for a branch the user has moved away from is dropped.
                            merchantUpid = bankAcc.getUpid();
                        }

                    } else {
                        IpayError error = jsonMapper.fromJson(responseObject, IpayError.class);
                        // Error code "504" is shown as a connection problem through
                        // showErrorIfSessionActive with code 504; otherwise the server's message
                        // is shown, or the generic server error when it has none.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(ActFavourite.this.getString(R.string.oops),
                                    ActFavourite.this.getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504,
                                    ActFavourite.this.getString(R.string.close));
                        } else if (error.getErrorMessage() != null) {
                            showError(ActFavourite.this.getString(R.string.error),
                                    error.getErrorMessage(),
                                    DialogType.ERROR, ActFavourite.this.getString(R.string.close));
                        } else {
                            showError(ActFavourite.this.getString(R.string.error),
                                    ActFavourite.this.getString(R.string.error_server),
                                    DialogType.ERROR, ActFavourite.this.getString(R.string.close));

                        }
                    }
                } else {
                    showError(ActFavourite.this.getString(R.string.error),
                            ActFavourite.this.getString(R.string.error_server),
                            DialogType.ERROR, ActFavourite.this.getString(R.string.close));
                }
                // Runs after every path that does not throw, balancing the showProgress(true)
                // above.
                showProgress(false);
            }
        });
    }

    /**
     * Requests the branch list of merchantId at the merchant URL + "/" + merchantId + branch path
     * and passes the parsed branches to showBranchChoices.
     */
    public void loadBranches() {
        String url = AppContext.getUrlConfig().getMerchantUrl()
                + "/" + merchantId + AppContext.getUrlConfig().getBranchPath();
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        AppContext.getClient(this).sendRequest(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {

                if (responseCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    try {

                        IpayResponseArray ipayResponse =
                                jsonMapper.fromJson(response,
                                        IpayResponseArray.class);

                        // Throws when responseObject is not a JSON array, which sends control to
                        // the catch block to reread the body as an error.
                        JSONArray jsonArray = new JSONArray(ipayResponse.getResponseObject().toString());

                        ArrayList<MerchantBranch> branches = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {

                            MerchantBranch branch = jsonMapper.fromJson(jsonArray.get(i).toString(),
                                    MerchantBranch.class);
                            branches.add(branch);
                        }
                        showBranchChoices(branches);
                    } catch (Exception e) {

                        // Any failure while parsing the list, including one malformed branch,
                        // lands here, and the same body is read as an IpayResponseObject carrying
                        // an IpayError.
                        IpayResponseObject ipayResponse =
                                jsonMapper.fromJson(response,
                                        IpayResponseObject.class);
                        String error = ipayResponse.getResponseObject().toString();
                        IpayError ipayError = jsonMapper.fromJson(error, IpayError.class);
                        if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(ActFavourite.this.getString(R.string.oops),
                                    ActFavourite.this.getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504,
                                    ActFavourite.this.getString(R.string.close));
                        } else if (ipayError.getErrorMessage() != null) {
                            showError(ActFavourite.this.getString(R.string.error),
                                    ipayError.getErrorMessage(),
                                    DialogType.ERROR, ActFavourite.this.getString(R.string.close));
                        } else {
                            showError(ActFavourite.this.getString(R.string.error),
                                    ActFavourite.this.getString(R.string.error_server),
                                    DialogType.ERROR, ActFavourite.this.getString(R.string.close));

                        }
                    }
                } else {
                    showError(ActFavourite.this.getString(R.string.error),
                            ActFavourite.this.getString(R.string.error_server),
                            DialogType.ERROR, ActFavourite.this.getString(R.string.close));
                }
                showProgress(false);
            }
        });
    }

    /**
     * Only the left action-bar icon acts, closing the screen with no result; every click is
     * reported as handled.
     */
    public boolean actionBarClick(View v) {

        if (v.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    /**
     * Onclick for saving/editing fav
     *
     * @param view
     */
    public void favSaveClick(View view) {

        // Checks run in order, payee form first and nickname second, and the first failure stops
        // the save. A true result from validateAccount() or validateInput() is treated as invalid
        // input, and fund transfer input is checked only when adding.
        if (payeeType == MerchantType.Utility_merchant &&
                utilityForm.validateAccount()) {
            // The message ends with the "label_text" extra, so a label "Meter No" gives "Please
            // enter valid Meter No".
            utilityForm.accountNumberField.setError("Please enter valid " + getIntent().
                    getStringExtra("label_text"));
            utilityForm.accountNumberField.requestFocus();
            return;

        } else if (payeeType == MerchantType.Fund_transfer && !editMode &&
                fundTransferForm.validateInput()) {
            return;
        } else if (TextUtils.isEmpty(nicknameInput.getText().toString().trim())) {
            nicknameInput.setError(getString(R.string.nickname_required));
            nicknameInput.requestFocus();
            return;
        } else {
            // Fund transfer and utility saves get the untrimmed nickname and a first argument that
            // is true when adding and false when editing.
            if (payeeType == MerchantType.Fund_transfer) {
                if (editMode)
                    fundTransferForm.saveFavourite(false, nicknameInput.getText().toString(), this);
                else
                    fundTransferForm.saveFavourite(true, nicknameInput.getText().toString(), this);
            } else if (payeeType == MerchantType.Utility_merchant) {
                utilityForm.saveFavourite(!editMode, nicknameInput.getText().toString());
            } else if (payeeType == MerchantType.Normal_merchant) {

                // Adding needs a loaded UPID; without one a generic server error is shown and
                // nothing is sent.
                if (!editMode && merchantUpid == null) {
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close));
                    return;
                }
                MerchantFavRequest favRequest = new MerchantFavRequest();
                favRequest.setNickname(nicknameInput.getText().toString());
                // In edit mode no UPID lookup runs, so an update carries a null UPID alongside the
                // new nickname.
                favRequest.setMerchantUpid(merchantUpid);

                // Updating targets the favourite favId. Both callbacks hide progress first and on
                // success show a dialog given code 1051, which onActivityResult answers with
                // openHomeOrPending.
                if (editMode) {
                    FavouriteApi favouriteApi = new FavouriteApi();
                    favouriteApi.updateFavourite(this, MerchantType.Normal_merchant,
                            favId, favRequest, new ApiCallback() {
                                @Override
                                public void onResponse(IpayResponseObject response) {
                                    showProgress(false);
                                    if (ResponseCode.success.matches(response.getResponseCode())) {

                                        showErrorIfSessionActive(getString(R.string.success),
                                                getString(R.string.fav_save_success),
                                                DialogType.SUCCESS, 1051, getString(R.string.err_continue));

                                    } else {
                                        showError(getString(R.string.error), getString(R.string.error_server),
                                                DialogType.ERROR, getString(R.string.close));
                                    }
                                }
                            });
                } else {
                    FavouriteApi favouriteApi = new FavouriteApi();
                    // Adding sends the nickname and UPID; a response code that does not match
                    // success shows the generic server error.
                    favouriteApi.addFavourite(this,
                            MerchantType.Normal_merchant, favRequest, new ApiCallback() {
                                @Override
                                public void onResponse(IpayResponseObject response) {
                                    showProgress(false);
                                    if (ResponseCode.success.matches(response.getResponseCode())) {

                                        JsonMapper jsonMapper = new JsonMapper();
                                        MerchantFavResponse merchantFavResponse = jsonMapper.fromObject(response.getResponseObject(), MerchantFavResponse.class);

                                        showErrorIfSessionActive(getString(R.string.success),
                                                getString(R.string.fav_save_success),
                                                DialogType.SUCCESS, 1051, getString(R.string.err_continue));
                                    } else {
                                        showError(getString(R.string.error), getString(R.string.error_server),
                                                DialogType.ERROR, getString(R.string.close));
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Listener callback that ends the screen with RESULT_OK, putting the nickname under "nickname"
     * and the response under "favResponse". favResponse must implement Serializable, or the cast
     * throws ClassCastException.
     */
    @Override
    public void onFavouriteSaved(String nickname, Object favResponse) {
        Intent dataIntent = new Intent();
        dataIntent.putExtra("nickname", nickname);
        dataIntent.putExtra("favResponse", (Serializable) favResponse);
        setResult(RESULT_OK, dataIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1049 is the contact picker opened from the fund transfer form; a null result leaves the
        // mobile number unchanged.
        if (requestCode == 1049) {
            if (data != null)
                fundTransferForm.mobileNoInput.setText(data.getStringExtra("contact_number"));
        } else if (requestCode == 1051) {
            // 1051 is the code given to the success dialogs in favSaveClick.
            openHomeOrPending();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_favourite);
        hideKeyboardPopupOnStartingUI(findViewById(R.id.favourite));

        merchantNameView = (TextView) findViewById(R.id.tvMerchantName);
        merchantImageView = (RoundedImageView) findViewById(R.id.ivMerchantImage);
        branchLayout = (LinearLayout) findViewById(R.id.lytMerBrnch);
        utilityLayout = (LinearLayout) findViewById(R.id.lytUtility);
        nicknameInput = (EditText) findViewById(R.id.etNickname);
        fundTransferLayout = (RelativeLayout) findViewById(R.id.lytFundTransfer);
        creditCardLayout = (RelativeLayout) findViewById(R.id.lytCreditCard);
        branchSpinner = (Spinner) findViewById(R.id.spnMerchantBranch);
        payButton = (Button) findViewById(R.id.btnPay);
        // Extras are required: getBoolean on a null bundle throws, and "payee_type" must be
        // present below or equalsIgnoreCase is called on null.
        Bundle bundle = getIntent().getExtras();
        if (bundle.getBoolean("isEdit")) {
            setupActionBar(getResources().getString(R.string.edit_fav),
                    R.drawable.back, true, R.drawable.close, false);
            // Edit mode starts from the stored nickname, and favId falls back to 0.
            String nickname = bundle.getString("favNickName");
            nicknameInput.setText(nickname);
            editMode = true;
            favId = bundle.getInt("favId", 0);
        } else {
            setupActionBar(getResources().getString(R.string.add_fav),
                    R.drawable.back, true, R.drawable.close, false);
        }
        //forming the form for fav save
        payButton.setText(getString(R.string.save));

        // Matching ignores case, so "normal_merchant" also selects a normal merchant.
        if (getIntent().getStringExtra("payee_type").
                equalsIgnoreCase(MerchantType.Normal_merchant.name())) {
            payeeType = MerchantType.Normal_merchant;
            branchLayout.setVisibility(View.VISIBLE);
            merchantId = getIntent().getIntExtra("id", 0);
            // 0 is also the value used when the "branch_id" extra is missing.
            branchId = getIntent().getIntExtra("branch_id", 0);
            if (!editMode) {
                // With no usable branch the user picks from the server's list; with one, such as
                // 5, its UPID is fetched at once and the picker stays hidden.
                if (branchId == 0 || branchId == -1) {
                    loadBranches();
                } else {
                    loadMerchantUpid(branchId);
                    branchLayout.setVisibility(View.GONE);
                }
            } else {
                // Editing keeps the favourite's merchant, so no branch is offered or loaded.
                branchLayout.setVisibility(View.GONE);
            }
        } else if (getIntent().getStringExtra("payee_type").
                equalsIgnoreCase(MerchantType.Utility_merchant.name())) {
            payeeType = MerchantType.Utility_merchant;
            utilityLayout.setVisibility(View.VISIBLE);
            utilityForm = new UtilityAccountForm(this, utilityLayout,
                    getIntent().getExtras(), null, this);
        } else if (getIntent().getStringExtra("payee_type").
                equalsIgnoreCase(MerchantType.Fund_transfer.name())) {
            payeeType = MerchantType.Fund_transfer;
            fundTransferLayout.setVisibility(View.VISIBLE);
            merchantImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.send_money_ic));
            merchantNameView.setText(getString(R.string.send_money));
            fundTransferForm = new FundTransferForm(this, fundTransferLayout, getIntent().getExtras(),
                    null, this, payButton, false, this);
            // The contact picked here comes back in onActivityResult under request code 1049.
            fundTransferForm.contactsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent selectCntctIntent = new Intent(ActFavourite.this, ActSelectContact.class);
                    startActivityForResult(selectCntctIntent, 1049);
                }
            });
        }

        // loading the logo, if any
        if (getIntent().hasExtra("logo")) {
            // Read only when the "logo" key exists; null or empty falls back to an icon chosen by
            // payee type, otherwise ImageLoader fetches the URL. payeeType must already be set
            // here, since name() is called on it.
            logoUrl = getIntent().getStringExtra("logo");
            if (logoUrl == null || logoUrl.isEmpty()) {
                if (payeeType.name().equals(MerchantType.Fund_transfer.name())) {
                    merchantImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.send_money_ic));
                } else if (payeeType.name().equals(MerchantType.Normal_merchant.name())) {
                    merchantImageView.setImageDrawable(getDrawable(R.drawable.merchant_icon));
                } else {
                    merchantImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.profile));
                }
            } else {
                ImageLoader.with(this).load(logoUrl).into(merchantImageView);
            }
        }

        // For a fund transfer this "name" extra replaces the send-money label set above.
        if (getIntent().hasExtra("name")) {
            String name = getIntent().getStringExtra("name");
            merchantNameView.setText(name);
        }
    }
}
