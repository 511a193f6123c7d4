/*
 * Shows the customer's linked bank accounts in a list, with a bottom sheet of actions for the
 * tapped row and buttons to add an account or open a digital bank account. onResume calls
 * loadAccounts, which fetches the accounts, updates the cached account flags in app settings and
 * then calls loadDbaDetails. Its reply feeds refreshDbaState, which appends a synthetic row for
 * each rejected digital account application and only then builds the adapter through populateList.
 * mAssociatedBankAccounts is shared by the adapter and by the bottom-sheet handlers, which index
 * it with selectedPosition from the last row tap. Delete and make-default requests both end by
 * calling loadAccounts again, so the whole chain reruns after each change.
 */
package kh.ipay.mobile.ui.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ImageLoader;
import api.ResponseListener;

import com.google.gson.Gson;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;
import network.ResponseCode;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.DBAAccDetailsResponse;
import kh.ipay.mobile.models.bank.DBACurrencyData;
import kh.ipay.mobile.models.bank.DBAUserDetails;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.profile.Customer;
import kh.ipay.mobile.models.profile.UpidRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bank.ActAccountNickNameEdit;
import kh.ipay.mobile.ui.bank.ActAccounts;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

/**
 * All Associated Bank Accounts for an users
 */

public class ActAssociatedBankAccounts extends ActCommon {

    ListView accountListView;
    RelativeLayout bottomSheet;
    RelativeLayout btomSheetCancel;
    RelativeLayout btnAddAccount;
    RelativeLayout btnOpenDBA;
    LinearLayout defaultVerifyAccountLayout;
    LinearLayout editAccountLayout ;
    LinearLayout deleteAccountLayout ;
    /**
     * Rows shown in the list: accounts from the server first, then the synthetic
     * rejected-application rows appended by refreshDbaState. List positions index straight into it
     * because the adapter wraps this same list.
     */
    ArrayList<AssociatedBankAccount> mAssociatedBankAccounts;
    AssociatedBankAccountAdapter etoleAssociatedBankAccountAdapter;
    TextView tvDefaultVerifyText;
    ImageView ivDefaultVerify;
    /**
     * Filled only when a fetchCustomer reply succeeds, and passed on by showOpenDbaDialog; it
     * stays null until then.
     */
    String passport;
    /**
     * Taken from the last successful loadDbaDetails reply; the value S makes the Open DBA button
     * show the pending-approval error instead of the confirm dialog.
     */
    String kycStatus;
    /**
     * Rejected digital account applications in server order; each synthetic row's id is its index
     * in this list.
     */
    ArrayList<DBAUserDetails> dbaUserDetails;
    /**
     * Per-currency digital account states, passed to ActDigitalBankAccount and checked by
     * refreshDbaState to decide whether the Open DBA button stays visible.
     */
    ArrayList<DBACurrencyData> dbaCurrencyData;
    /**
     * Position of the last row that opened the bottom sheet, which is separate from the adapter's
     * highlight field of the same name. The edit, delete and default/verify actions all read the
     * account at this index.
     */
    public int selectedPosition = -1;


    /**
     * This adapter class has designed to populated
     */
    class AssociatedBankAccountAdapter extends ArrayAdapter {

        Context context;
        /**
         * Row drawn with the highlighted card, or -1 to let the server's default flag choose.
         * populateList builds a new adapter on every reload, so this value returns to -1 each
         * time.
         */
        int selectedPosition = -1;
        private int layoutResourceId;
        private ArrayList<AssociatedBankAccount> associateAccountList;
        /**
         * Cast from the constructor context, so only this activity can create the adapter.
         * EyeToggleClickListener and BankNumberFetchCallback reach the REST client, progress and
         * dialogs through this reference.
         */
        ActAssociatedBankAccounts activity;

        public AssociatedBankAccountAdapter(Context context, int layoutResourceId, ArrayList<AssociatedBankAccount> data) {
            super(context, layoutResourceId, data);
            this.context = context;
            // This is the same list instance the activity holds, so adapter positions match
            // mAssociatedBankAccounts indexes.
            this.associateAccountList = data;
            this.layoutResourceId = layoutResourceId;
            activity = (ActAssociatedBankAccounts) context;
        }

        /**
         * Called from the make-default action so the chosen row is highlighted before the server
         * confirms. notifyDataSetChanged must follow for the change to be redrawn.
         */
        public void setSelectedPosition(final int pos) {
            this.selectedPosition = pos;
        }

        /**
         * @param position    row number
         * @param convertView row
         * @param parent      LinearLayoutHolder
         * @return view
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a non-null convertView carries the ViewHolder from an earlier
            // bind, so each branch below has to reset what another branch may have changed on that
            // view.
            View row = convertView;
            final ViewHolder holder;


            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.llAssoAcct = (LinearLayout) row.findViewById(R.id.lytAssoAcct);
                holder.ivMerLogo = (ImageView) row.findViewById(R.id.ivMerLogo);
                holder.tvAccNo = (TextView) row.findViewById(R.id.tvAccNo);
                // The inflated text colors are saved once per row, so a view reused after showing
                // a rejected row in the error color can get its normal colors back.
                holder.accNoColors = holder.tvAccNo.getTextColors();
                holder.tvAccNickName = (TextView) row.findViewById(R.id.tvAccNickName);
                holder.tvVerifyStatus = (TextView) row.findViewById(R.id.tvVerifyStatus);
                holder.ll_accListItem = (LinearLayout) row.findViewById(R.id.accListItem);
                holder.tvDefaultAcc = (TextView) row.findViewById(R.id.tvDefaultAcc);
                holder.icoDeleteAcc = (ImageView) row.findViewById(R.id.icoDeleteAcc);
                holder.ivShowHide=row.findViewById(R.id.ivShowHide);
                holder.tvCurrency=row.findViewById(R.id.tvDBACurrency);
                holder.tvAccNumber=row.findViewById(R.id.tvAccNumber);
                // Saves the layout's own caption for the same reason, because the rejected branch
                // overwrites it with a status caption.
                holder.accNumberLabel = holder.tvAccNumber.getText();
                holder.rlAccNumHideShow=row.findViewById(R.id.lytViewAccNumber);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }


            //Color changes for selected items
            if (selectedPosition == position) {
                // Both branches set the same outer background; only the inner card color and the
                // default label differ between the highlighted row and the others.
                holder.llAssoAcct.setBackgroundColor(ContextCompat.getColor(context, R.color.accounts_background));
                // The card background must be a GradientDrawable, such as a shape drawable from
                // XML, or this cast throws ClassCastException.
                GradientDrawable itemColor = (GradientDrawable) holder.ll_accListItem.getBackground();
                itemColor.setColor(ContextCompat.getColor(context, R.color.bank_grid_item));
                holder.tvDefaultAcc.setVisibility(View.VISIBLE);
            } else {
                holder.llAssoAcct.setBackgroundColor(ContextCompat.getColor(context, R.color.accounts_background));
                GradientDrawable itemColor = (GradientDrawable) holder.ll_accListItem.getBackground();
                itemColor.setColor(ContextCompat.getColor(context, R.color.white));
                holder.tvDefaultAcc.setVisibility(View.INVISIBLE);
            }

            AssociatedBankAccount item = associateAccountList.get(position);
            holder.tvAccNo.setText(item.getAccountNo());
            // The holder keeps the id that the delete icon passes to showDeleteDialog. For
            // synthetic rejected rows this is an index into dbaUserDetails, not a server account
            // id.
            holder.accountID = item.getId();

            holder.tvAccNickName.setText(item.getNickname());

            // The literal-first comparison accepts a null flag, as on the synthetic rejected rows.
            // Such rows take the else branch and hide the caption. Status B shows the blocked text
            // and status P the not-verified text.
            if ("N".equalsIgnoreCase(item.getIsVerified())) {
                holder.tvVerifyStatus.setVisibility(View.VISIBLE);
                if (item.getStatus().equalsIgnoreCase("B")) {
                    holder.tvVerifyStatus.setText(getString(R.string.blocked));
                } else if (item.getStatus().equalsIgnoreCase("P")) {
                    holder.tvVerifyStatus.setText(getString(R.string.not_verified));
                }
            } else {
                holder.tvVerifyStatus.setVisibility(View.GONE);
            }
            if (item.getLogo() != null) {
                ImageLoader.getInstance(ActAssociatedBankAccounts.this).load(item.getLogo()).into(holder.ivMerLogo);
            }

            // While the adapter has no picked row (-1, as after every reload), a row whose
            // isDefault is Y gets the highlighted card and the default label. For example, on
            // first load with only the second account marked Y, only that row is highlighted.
            if (selectedPosition == -1 && "Y".equalsIgnoreCase(item.getIsDefault())) {
                holder.llAssoAcct.setBackgroundColor(ContextCompat.getColor(context, R.color.accounts_background));
                GradientDrawable itemColor = (GradientDrawable) holder.ll_accListItem.getBackground();
                itemColor.setColor(ContextCompat.getColor(context, R.color.bank_grid_item));
                holder.tvDefaultAcc.setVisibility(View.VISIBLE);
            } else {
                holder.tvDefaultAcc.setVisibility(View.GONE);
            }

            // Rows built by refreshDbaState have status DBA_REJECTED. They show a status caption,
            // the rejected text in the error color, a fixed logo and a fixed label, and the reveal
            // control is made invisible.
            if("DBA_REJECTED".equalsIgnoreCase(item.getStatus())){
                holder.tvAccNumber.setText(getString(R.string.status_f_cap));
                holder.tvAccNo.setText(getString(R.string.rejected));
                holder.tvAccNo.setTextColor(context.getResources().getColor(R.color.error_color));
                holder.rlAccNumHideShow.setVisibility(View.INVISIBLE);
                holder.ivMerLogo.setImageDrawable(context.getDrawable(R.drawable.login_cambodia_acc));
                holder.tvAccNickName.setText(getString(R.string.dsa));
            } else {
                // Normal rows restore the caption, text colors and reveal control saved at
                // inflation, undoing a rejected row's changes on a recycled view.
                holder.tvAccNumber.setText(holder.accNumberLabel);
                holder.tvAccNo.setTextColor(holder.accNoColors);
                holder.rlAccNumHideShow.setVisibility(View.VISIBLE);
            }
            holder.tvCurrency.setText(item.getCurrencyType());
            // The listener captures this bind's holder, so the dialog gets the accountID of the
            // account the row shows now.
            holder.icoDeleteAcc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteDialog(holder.accountID);
                }
            });
            // A fresh one-element array on each bind puts the row back in the concealed state with
            // the closed-eye icon. The array is shared with the listener and its callback, so the
            // callback can mark the row revealed.
            final boolean[] clicked = {false};
            holder.ivShowHide.setImageDrawable(context.getDrawable(R.drawable.close_eye));
            holder.ivShowHide.setOnClickListener(new EyeToggleClickListener(this, clicked, item, holder));

            return row;
        }

        /**
         * Holder for the views of a list row
         */
        class ViewHolder {
            LinearLayout llAssoAcct;
            LinearLayout ll_accListItem;
            ImageView ivMerLogo;
            TextView tvAccNo;
            TextView tvAccNickName;
            TextView tvVerifyStatus;
            TextView tvDefaultAcc;
            ImageView icoDeleteAcc;
            /**
             * Id of the account bound to this row, rewritten on every getView.
             */
            int accountID;
            ImageView ivShowHide;
            TextView tvCurrency;
            TextView tvAccNumber;
            RelativeLayout rlAccNumHideShow;
            ColorStateList accNoColors;
            CharSequence accNumberLabel;
        }

    }

    /**
     * Sends a DELETE for one linked account. For example, customer 42 and account 7 give userUrl +
     * "42" + associatedAccountsPath + "/7". Only an HTTP 200 reply is handled: a success code
     * shows a confirmation and reloads, other codes map to dialogs, and the bottom sheet closes in
     * both cases.
     */
    private void deleteAccount(final int accountID) {
        int customerID = app.getSettings().getCustomerId();
        String url = app.getSettings().getUserUrl() + customerID + app.getSettings().getAssociatedAccountsPath() + "/"+accountID;
        String sessionID = DeviceInfo.getSessionId(this);

        app.getRestClient(this).delete(null, url, sessionID, new ResponseListener() {
            @Override
            public void onRequestComplete(String successString, int responseCode) {

                if (responseCode == 200) {
                    Gson mapper = new Gson();
                    IpayResponseObject ipayResponseObject = mapper.fromJson(successString, IpayResponseObject.class);
                    if (ResponseCode.success.matches(ipayResponseObject.getResponseCode())) {
                        showError(getString(R.string.success), "Bank account deleted successfully",
                                DialogType.SUCCESS, getString(R.string.err_continue));

                        // The reload reruns loadAccounts and loadDbaDetails, which rebuild the
                        // adapter without the deleted account.
                        loadAccounts();

                    } else {
                        String responseString = ipayResponseObject.getResponseObject().toString();
                        IpayError error = mapper.fromJson(responseString, IpayError.class);
                        // Error 504 shows the connection dialog only while the session is active,
                        // and error 218 shows the server's message as a warning. Otherwise the
                        // server's message is shown, or a generic server error when there is no
                        // message.
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 0, getString(R.string.close));
                        } else if (error.getErrorCode().equals("218")) {
                            showError(getString(R.string.warning), error.getErrorMessage(),
                                    DialogType.WARNING, getString(R.string.close));
                        } else if (error.getErrorMessage() == null) {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), error.getErrorMessage(),
                                    DialogType.ERROR, getString(R.string.close));
                        }
                    }
                    bottomSheet.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * Pupulate the bank account list
     *
     * @param associatedBankAccounts AssociatedBankAccount list
     */
    private void populateList(ArrayList<AssociatedBankAccount> associatedBankAccounts) {
        // A new adapter on every call drops any highlight set through setSelectedPosition. After a
        // reload, the server's default flag alone decides the highlighted row.
        etoleAssociatedBankAccountAdapter = new AssociatedBankAccountAdapter(this,
                R.layout.act_associated_bank_act_lit_item, associatedBankAccounts);
        accountListView.setAdapter(etoleAssociatedBankAccountAdapter);


        accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The item comes from the adapter, which wraps mAssociatedBankAccounts, so pos is
                // also a valid index into that list.
                final AssociatedBankAccount accountDetails = (AssociatedBankAccount) adapterView.getItemAtPosition(pos);

                // Rejected applications are handled before the flag checks below, because those
                // synthetic rows carry no verification or default flags.
                if("DBA_REJECTED".equalsIgnoreCase(accountDetails.getStatus())){
                    // Review status R lets the customer resubmit. The record at index getId() in
                    // dbaUserDetails is sent along, which relies on refreshDbaState setting each
                    // synthetic id to that index. Any other review status directs the customer to
                    // a branch.
                    if("R".equals(accountDetails.getReviewStatus())){
                        Intent intent = new Intent(ActAssociatedBankAccounts.this,ActDigitalBankAccount.class);
                        intent.putExtra("rejectedData",dbaUserDetails.get(accountDetails.getId()));
                        intent.putExtra("dbaCurrencyList",dbaCurrencyData);
                        startActivity(intent);
                    }else{
                        showError(getString(R.string.error),getString(R.string.visit_branch_for_dba_creation),DialogType.ERROR,getString(R.string.close));
                    }
                }else {
                    // A tap while the sheet is open only closes it and leaves selectedPosition
                    // unchanged; the next tap reopens it for the tapped row.
                    if (bottomSheet.getVisibility() == View.VISIBLE) {
                        bottomSheet.setVisibility(View.GONE);
                    } else {
                        bottomSheet.setVisibility(View.VISIBLE);
                        selectedPosition = pos;
                        // The sheet's first action becomes Verify for an unverified P account and
                        // Make default for a verified, active, non-default account. It is hidden
                        // for blocked accounts and for the current default. Edit is hidden only
                        // for blocked accounts, and delete is never hidden here.
                        if (accountDetails.getIsVerified().equalsIgnoreCase("N")) {
                            if (accountDetails.getStatus().equalsIgnoreCase("P")) { //Not verified account
                                defaultVerifyAccountLayout.setVisibility(View.VISIBLE);
                                editAccountLayout.setVisibility(View.VISIBLE);
                                ivDefaultVerify.setImageDrawable(getDrawable(R.drawable.account_verify));
                                tvDefaultVerifyText.setText(getString(R.string.verify_account));
                            } else if (accountDetails.getStatus().equalsIgnoreCase("B")) { //Blocked Account
                                defaultVerifyAccountLayout.setVisibility(View.GONE);
                                editAccountLayout.setVisibility(View.GONE);
                            } else {
                                return;
                            }
                        } else if (accountDetails.getIsVerified().equalsIgnoreCase("Y") && accountDetails.getStatus().equalsIgnoreCase("A")) {//verified and active account
                            if (accountDetails.getIsDefault().equalsIgnoreCase("N")) {
                                defaultVerifyAccountLayout.setVisibility(View.VISIBLE);
                                editAccountLayout.setVisibility(View.VISIBLE);
                                ivDefaultVerify.setImageDrawable(getDrawable(R.drawable.account_default));
                                tvDefaultVerifyText.setText(getString(R.string.make_as_default));
                            } else {
                                defaultVerifyAccountLayout.setVisibility(View.GONE);
                                editAccountLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            return;
                        }
                    }
                }
            }

        });

    }

    /**
     * Click listener for actionbar back and logout button
     *
     * @param view view
     * @return boolean boolean
     */
    public boolean actionBarClick(View view) {
        // The left icon closes this screen and the right icon asks for logout confirmation; the
        // click is reported as handled for any view.
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                finish();
                break;
            case R.id.ivActionBarRight:
                showLogoutConfirm();
                break;
        }
        return true;
    }

    /**
     * Click listener for bottom sheet
     */
    public void onDefaultVerifyClick() {
        // Reads the row recorded by the last item tap, so selectedPosition must already have been
        // set by the item listener in populateList.
        AssociatedBankAccount item = mAssociatedBankAccounts.get(selectedPosition);
        if (item.getIsVerified().equalsIgnoreCase("N") && item.getStatus().equalsIgnoreCase("P")) {
            //verify account click
            bottomSheet.setVisibility(View.GONE);
            // Verify opens ActAccounts in verify mode with the account's upid; the list refreshes
            // through onResume when the user returns.
            Intent intent = new Intent(this, ActAccounts.class);
            intent.putExtra("cus_upid", item.getUpid());
            intent.putExtra("screen", "verify");
            startActivity(intent);

        } else if (item.getIsVerified().equalsIgnoreCase("Y") && item.getStatus().equalsIgnoreCase("A")) {
            if (item.getIsDefault().equalsIgnoreCase("N")) { //Make default action
                // The row is highlighted before the request is sent; the reload after a successful
                // reply rebuilds the adapter and drops this highlight in favour of the server's
                // flag.
                etoleAssociatedBankAccountAdapter.setSelectedPosition(selectedPosition);
                etoleAssociatedBankAccountAdapter.notifyDataSetChanged();
                setDefaultAccount(item.getUpid());
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.act_associated_bank_accounts);

        bottomSheet = (RelativeLayout) findViewById(R.id.lytBottomSheet);
        btomSheetCancel = (RelativeLayout) findViewById(R.id.btomSheetCancel);
        defaultVerifyAccountLayout = (LinearLayout) findViewById(R.id.default_verify_account);
        editAccountLayout = (LinearLayout) findViewById(R.id.edit_account);
        deleteAccountLayout = (LinearLayout) findViewById(R.id.delete_account);
        // Both actions start visible; the item listener in populateList adjusts them for each
        // tapped row.
        defaultVerifyAccountLayout.setVisibility(View.VISIBLE);
        editAccountLayout.setVisibility(View.VISIBLE);
        tvDefaultVerifyText = (TextView) findViewById(R.id.tvDefaultVerify);
        ivDefaultVerify = (ImageView) findViewById(R.id.ivDefaultVerify);
        btnAddAccount = (RelativeLayout) findViewById(R.id.btnAddAccount);
        btnOpenDBA = (RelativeLayout)findViewById(R.id.btnOpenDBA);

        defaultVerifyAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDefaultVerifyClick();
            }
        });

        editAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the tapped account's nickname and its id as a string to the nickname
                // editor, then closes the sheet; onResume reloads the list when the user comes
                // back.
                Intent intent = new Intent(ActAssociatedBankAccounts.this, ActAccountNickNameEdit.class);
                intent.putExtra("account_name", mAssociatedBankAccounts.get(selectedPosition).getNickname());
                intent.putExtra("account_id", String.valueOf(mAssociatedBankAccounts.get(selectedPosition).getId()));
                startActivity(intent);
                bottomSheet.setVisibility(View.GONE);
            }
        });

        //handle delete button click
        deleteAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same confirm dialog as the delete icon on each row, for the account at
                // selectedPosition.
                showDeleteDialog(mAssociatedBankAccounts.get(selectedPosition).getId());
            }
        });

        Bundle extra = getIntent().getExtras();
        setupActionBar(getResources().getString(R.string.my_accounts), R.drawable.back, true, 0, false);
        accountListView = (ListView) findViewById(R.id.associatedBankActListView);
        // The empty view shows while the list has no adapter or the adapter is empty, including
        // before the first load finishes.
        accountListView.setEmptyView(findViewById(R.id.empty));

        //region "click listener for cancel"
        btomSheetCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               bottomSheet.setVisibility(View.GONE);
            }
        });
        //end region

        //region "click listener for add account"
        btnAddAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(ActAssociatedBankAccounts.this,ActAccounts.class);
                startActivity(intent);
            }
        });
        //end region

        //region "click listener for Open Digital Bank Account "
        btnOpenDBA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // fetchCustomer is asynchronous. The kycStatus checked next is the value stored by
                // the last loadDbaDetails reply, and the customer reply refreshes passport and
                // settings later.
                fetchCustomer();
                // KYC status S stands for pending approval here, so the customer gets an error
                // instead of the open dialog.
                if ("S".equalsIgnoreCase(kycStatus)) {
                    showError(getString(R.string.error),getString(R.string.kyc_pending_approval),DialogType.ERROR,getString(R.string.close));
                }else{
                    showOpenDbaDialog();
                }

            }
        });
        //end region

    }

    /**
     * on rsume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the list after returning from the add, verify, edit
        // or digital account screens; in try_me mode no server call is made.
        if (!app.getSettings().getUserMode().equals("try_me")) {
            loadAccounts();
        }
    }

    public void fetchCustomer() {
        // Fetches the customer profile and copies its fields into app settings. It also keeps the
        // passport for showOpenDbaDialog, and progress is shown until the reply arrives.
        String url = app.getSettings().getServerUrl() + app.getSettings().getCustomerPath();
        String sessionId = DeviceInfo.getSessionId(getApplicationContext());
        showProgress(true);
        app.getRestClient(this).get(null, url, sessionId, new ResponseListener() {
            @Override
            public void onRequestComplete(String responseBody, int responseCode) {
                showProgress(false);
                if (responseCode == 200) {

                    Gson mapper = new Gson();
                    IpayResponseObject responseObject = mapper.fromJson(responseBody, IpayResponseObject.class);
                    boolean isSuccess = ResponseCode.success.matches(responseObject.getResponseCode());
                    String jsonString = responseObject.getResponseObject().toString();

                    if (isSuccess) {
                        Customer customer = mapper.fromJson(jsonString, Customer.class);
                        app.getSettings().setCustomerId(customer.getCustomerId());
                        app.getSettings().setFirstName(customer.getFirstName());
                        app.getSettings().setNic(customer.getNic());
                        app.getSettings().setPhone(customer.getPhone());
                        app.getSettings().setKycStatus(customer.getKycStatus());
                        app.getSettings().setDbaStatus(customer.getDbaStatus());
                        app.getSettings().setLastName(customer.getLastName());
                        passport=customer.getPassport();
                    } else {
                        IpayError er = mapper.fromJson(jsonString, IpayError.class);

                        // Error 504 uses the session-aware connection dialog; otherwise the
                        // server's message is shown, or a generic server error when it has none.
                        if (er.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));

                        } else if (er.getErrorMessage() != null) {
                            showError(getString(R.string.error), er.getErrorMessage(),
                                    DialogType.ERROR, getString(R.string.close));

                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));

                        }

                    }

                } else {
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    }

    public void loadAccounts() {
        // Fetches the linked accounts, rebuilds mAssociatedBankAccounts and refreshes the cached
        // account flags in settings. After any HTTP 200 reply it calls loadDbaDetails, so the list
        // is drawn only after that second request answers.
        int customerID = app.getSettings().getCustomerId();
        String url = app.getSettings().getUserUrl() + customerID + app.getSettings().getAssociatedAccountsPath();
        String sessionID = DeviceInfo.getSessionId(this);

        showProgress(true);
        app.getRestClient(this).get(null, url, sessionID, new ResponseListener() {
            @Override
            public void onRequestComplete(String successString, int responseCode) {

                if (responseCode == 200) {
                    Gson mapper = new Gson();
                    try {
                        // Parses the body as an array reply. When the payload is not a JSON array,
                        // the JSONArray constructor throws JSONException, which lands in the catch
                        // below, where the body is read again as an error object.
                        IpayResponseArray ipayResponseObject = mapper.fromJson(successString, IpayResponseArray.class);

                        // The list is replaced, not cleared, so the existing adapter keeps showing
                        // the old list until refreshDbaState calls populateList.
                        mAssociatedBankAccounts = new ArrayList<>();
                        JSONArray ja = new JSONArray(ipayResponseObject.getResponseObject().toString());
                        // With no accounts, the account flags are set false and the cached default
                        // upid and currency are cleared.
                        if (ja.length() == 0) { // no associated bank account
                            app.getSettings().setHasAccounts(false);
                            app.getSettings().setHasVerifiedAccount(false);
                            app.getSettings().clearDefaultUpid();
                            app.getSettings().clearDefaultCurrency();

                        } else { //has associated bank account
                            //push Accounts to Settings
                            app.getSettings().setHasAccounts(true);
                            boolean isVerifiedAccExist = false;
                            boolean isDefaultAccExist = false;
                            for (int i = 0; i < ja.length(); i++) {
                                AssociatedBankAccount associatedBankAccount = mapper.fromJson(ja.get(i).toString(), AssociatedBankAccount.class);
                                mAssociatedBankAccounts.add(associatedBankAccount);
                                // Only verified accounts count, so a default flag on an unverified
                                // account is ignored. For example, account A verified and not
                                // default plus account B unverified and default gives
                                // hasVerifiedAccount true and clears the cached default.
                                if (associatedBankAccount.getIsVerified().equalsIgnoreCase("Y")) {
                                    isVerifiedAccExist = true;
                                    if (associatedBankAccount.getIsDefault().equalsIgnoreCase("Y")) {
                                        // If several verified accounts are marked default, the
                                        // last one in the reply is the one cached.
                                        app.getSettings().setDefaultUpid(associatedBankAccount.getUpid());
                                        app.getSettings().setDefaultCurrency(associatedBankAccount.getCurrencyType());
                                        isDefaultAccExist=true;
                                    }
                                }
                            }
                            if (isVerifiedAccExist) {//if at least one verified account exist
                                app.getSettings().setHasVerifiedAccount(true);
                            } else {
                                app.getSettings().setHasVerifiedAccount(false);
                            }
                            if(isDefaultAccExist==false){ // if default account not exist
                                app.getSettings().clearDefaultUpid();
                                app.getSettings().clearDefaultCurrency();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the list stays empty, so after loadDbaDetails only the
                        // rejected-application rows are shown.
                        mAssociatedBankAccounts = new ArrayList<>();
                        IpayResponseObject ipayResponseObject = mapper.fromJson(successString, IpayResponseObject.class);

                        String jsonString = ipayResponseObject.getResponseObject().toString();
                        IpayError error = mapper.fromJson(jsonString, IpayError.class);
                        if (error.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));

                        } else if (error.getErrorMessage() != null) {
                            showError(getString(R.string.error), error.getErrorMessage(),
                                    DialogType.ERROR, getString(R.string.close));

                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));

                        }
                        // The failure path also clears the cached account data in settings.
                        app.getSettings().clearAccounts();

                    }
                    //populate accounts fetched from server
                    loadDbaDetails();
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close));
                }
                showProgress(false);
            }
        });
    }

    /**
     * Sends a request to set a default account for user.
     *
     * @param upid account upid
     */
    private void setDefaultAccount(String upid) {
        // Posts the chosen upid to the default-account path with normal priority. Success here
        // means the literal response code 000, whereas the other requests use
        // ResponseCode.success.
        int customerID = app.getSettings().getCustomerId();
        String url = app.getSettings().getUserUrl() + customerID + app.getSettings().getDefaultAccountPath();
        String sessionID = DeviceInfo.getSessionId(this);

        try {
            UpidRequest upidRequest = new UpidRequest();
            upidRequest.setUpid(upid);

            showProgress(true);
            app.getRestClient(this).send(upidRequest, url, sessionID, new ResponseListener() {
                @Override
                public void onRequestComplete(String successString, int responseCode) {
                    if (responseCode == 200) {
                        Gson mapper = new Gson();

                        IpayResponseObject ipayResponseObject = mapper.fromJson(successString, IpayResponseObject.class);
                        boolean isSuccess = ipayResponseObject.getResponseCode().equals("000");
                        String jsonString = ipayResponseObject.getResponseObject().toString();


                        if (isSuccess) {
                            AssociatedBankAccount associatedBankAccount = mapper.fromJson(jsonString, AssociatedBankAccount.class);
                            // loadAccounts runs asynchronously, so the settings writes below
                            // happen first. Its reply rewrites the cached default from whichever
                            // verified account the server then marks default.
                            loadAccounts();
                            app.getSettings().setDefaultUpid(associatedBankAccount.getUpid());
                            for (int i = 0; i < mAssociatedBankAccounts.size(); i++) {
                                if (associatedBankAccount.getUpid().equals(mAssociatedBankAccounts.get(i).getCurrencyType())) {
                                    app.getSettings().setDefaultCurrency(mAssociatedBankAccounts.get(i).getCurrencyType());
                                    break;
                                }
                            }
                            // The cached default currency ends up as the currency in the server's
                            // reply for the updated account.
                            app.getSettings().setDefaultCurrency(associatedBankAccount.getCurrencyType());
                            showError(getString(R.string.success), getString(R.string.set_default_success),
                                    DialogType.SUCCESS, getString(R.string.err_continue));

                        } else {
                            IpayError er = mapper.fromJson(jsonString, IpayError.class);

                            if (er.getErrorCode().equalsIgnoreCase("504")) {
                                showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                        DialogType.CONNECTION, 504, getString(R.string.close));

                            } else if (er.getErrorMessage() != null) {
                                showError(getString(R.string.error), er.getErrorMessage(),
                                        DialogType.ERROR, getString(R.string.close));

                            } else {
                                showError(getString(R.string.error), getString(R.string.error_server),
                                        DialogType.ERROR, getString(R.string.close));

                            }
                        }

                        // The sheet closes after any HTTP 200 reply, whether the request succeeded
                        // or not.
                        bottomSheet.setVisibility(View.GONE);

                    } else {
                        showError(getString(R.string.error), getString(R.string.error_server),
                                DialogType.ERROR, getString(R.string.close));

                    }


                    showProgress(false);
                }
            }, RequestPriority.NORMAL);

        } catch (Exception e) {
            // Any exception while building or sending the request shows the generic server error.
            showError(getString(R.string.error), getString(R.string.error_server),
                    DialogType.ERROR, getString(R.string.close));
        }
    }
    /**
     * Reuses the confirm dialog layout with an empty title. Yes opens ActDigitalBankAccount with
     * the passport from fetchCustomer and the currency states from loadDbaDetails.
     */
    private void showOpenDbaDialog(){
        final Dialog dialog = new Dialog(this);
        // Touches outside the dialog do not close it; the two buttons do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        TextView text = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView textMsg = (TextView) dialog.findViewById(R.id.tvmessage);
        text.setText("");
        textMsg.setText(getString(R.string.open_dba_confirm_msg));

        btnOk.setText(getString(R.string.yes));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent= new Intent(ActAssociatedBankAccounts.this, ActDigitalBankAccount.class);
                intent.putExtra("cusPassport",passport);
                intent.putExtra("dbaCurrencyList",dbaCurrencyData);
                startActivity(intent);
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
     * Asks the user to confirm removing one account. Remove calls deleteAccount with the captured
     * id and closes the dialog, and Keep only closes it.
     */
    private void showDeleteDialog(final int accountId) {

        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(
                ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        TextView text = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView textMsg = (TextView) dialog.findViewById(R.id.tvmessage);
        text.setText(getString(R.string.remove));
        textMsg.setText(getString(R.string.confirm_bank_account_deleted));

        btnOk.setText(getString(R.string.remove));
        btnCancel.setText(getString(R.string.keep));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAccount(accountId);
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
     * Intent result
     * @param requestCode request code
     * @param resultCode result code
     * @param data intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 continues through openHomeOrPending; other request codes are ignored
        // here.
        if (requestCode == 2) {
            openHomeOrPending();
        }
    }
    /**
     * Fetches the digital bank account details, which hold the rejected applications and the
     * per-currency states. Both lists are replaced before the request, so entries from an earlier
     * reply never mix with the new ones.
     */
    private void loadDbaDetails(){
        dbaUserDetails= new ArrayList<>();
        dbaCurrencyData= new ArrayList<>();
        String url = app.getSettings().getDbaDetailsUrl();
        String sessionID = DeviceInfo.getSessionId(this);
        showProgress(true);

        app.getRestClient(this).get(null, url, sessionID, new ResponseListener() {
            @Override
            public void onRequestComplete(String successString, int responseCode) {
                showProgress(false);
                if (responseCode == 200) {
                    Gson mapper = new Gson();
                    IpayResponseObject ipayResponseObject = mapper.fromJson(successString, IpayResponseObject.class);
                    boolean success = ResponseCode.success.matches(ipayResponseObject.getResponseCode());
                    String jsonString = ipayResponseObject.getResponseObject().toString();
                    if (success) {
                        DBAAccDetailsResponse dbaAccDetailsResponse = mapper.fromJson(jsonString, DBAAccDetailsResponse.class);
                        // A null or empty customer list means there are no rejected applications.
                        // The currency list is read without such a check.
                        if(dbaAccDetailsResponse.getDbaCustomerResponse()!=null && dbaAccDetailsResponse.getDbaCustomerResponse().size()>0){
                            for(int i=0;i<dbaAccDetailsResponse.getDbaCustomerResponse().size();i++) {
                                DBAUserDetails dbaUserDetail = dbaAccDetailsResponse.getDbaCustomerResponse().get(i);
                                dbaUserDetails.add(dbaUserDetail);
                            }
                        }
                        for(int i=0;i<dbaAccDetailsResponse.getCurencyList().size();i++){
                            DBACurrencyData dbaCurrency=dbaAccDetailsResponse.getCurencyList().get(i);
                            dbaCurrencyData.add(dbaCurrency);
                        }
                        // Building the list here means populateList runs only after both account
                        // requests have answered.
                        refreshDbaState();
                        kycStatus=dbaAccDetailsResponse.getKycStatus();
                    } else {
                        IpayError er = mapper.fromJson(jsonString, IpayError.class);

                        if (er.getErrorCode().equalsIgnoreCase("504")) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));

                        } else if (er.getErrorMessage() != null) {
                            showError(getString(R.string.error), er.getErrorMessage(),
                                    DialogType.ERROR, getString(R.string.close));

                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server),
                                    DialogType.ERROR, getString(R.string.close));

                        }
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server),
                            DialogType.ERROR, getString(R.string.close));
                }
                showProgress(false);
            }
        });
    }

    /**
     * Appends one DBA_REJECTED row for each rejected application to mAssociatedBankAccounts, which
     * loadAccounts must already have set. It then builds the adapter and decides whether the Open
     * DBA button stays.
     */
    private void refreshDbaState(){
        if(dbaUserDetails.size()>0){
            for(int i=0;i<dbaUserDetails.size();i++){
                AssociatedBankAccount associatedBankAccount=new AssociatedBankAccount();
                associatedBankAccount.setStatus("DBA_REJECTED");
                associatedBankAccount.setCurrencyType(dbaUserDetails.get(i).getDbaCurrency());
                // The id is the index into dbaUserDetails, which the item click uses to choose the
                // record sent for resubmission.
                associatedBankAccount.setId(i);
                associatedBankAccount.setReviewStatus(dbaUserDetails.get(i).getReviewStatus());
                associatedBankAccount.setIsDba("Y");
                mAssociatedBankAccounts.add(associatedBankAccount);
            }
        }
        populateList(mAssociatedBankAccounts);
        // Each flag becomes true when its currency has at least one record with status S, A or D.
        Boolean khr=false;
        Boolean usd=false;
        Boolean thb=false;
        for(int i=0;i<dbaCurrencyData.size();i++){
           if("KHR".equalsIgnoreCase(dbaCurrencyData.get(i).getCurrency()) && ("S".equalsIgnoreCase(dbaCurrencyData.get(i).getDbaStatus())
                || "A".equalsIgnoreCase(dbaCurrencyData.get(i).getDbaStatus()) || "D".equalsIgnoreCase(dbaCurrencyData.get(i).getDbaStatus()))){
                khr=true;
            }else if("THB".equalsIgnoreCase(dbaCurrencyData.get(i).getCurrency()) && ("S".equalsIgnoreCase(dbaCurrencyData.get(i).getDbaStatus())
                   || "A".equalsIgnoreCase(dbaCurrencyData.get(i).getDbaStatus()) || "D".equalsIgnoreCase(dbaCurrencyData.get(i).getDbaStatus()))){
                thb=true;
            } else if("USD".equalsIgnoreCase(dbaCurrencyData.get(i).getCurrency()) && ("S".equalsIgnoreCase(dbaCurrencyData.get(i).getDbaStatus())
                   || "A".equalsIgnoreCase(dbaCurrencyData.get(i).getDbaStatus()) || "D".equalsIgnoreCase(dbaCurrencyData.get(i).getDbaStatus()))){
                usd=true;
            }
        }
        // The button hides only when all three currencies are covered. For example, KHR A, USD S
        // and THB D hide it, but THB with any other status keeps it. It is never made visible
        // again here.
        if(khr==true && thb==true && usd==true){
            btnOpenDBA.setVisibility(View.GONE);
        }

    }




}
