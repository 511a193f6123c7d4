/*
 * Lists the session's bank accounts from a single request. An empty result redirects to the
 * add-account screen; otherwise only verified active accounts and savings-scheme accounts are
 * handed to an inner ArrayAdapter. Each row shows logo, balance and number, lets the user switch
 * between the two account-number fields with an eye icon, and opens the statement screen for that
 * account. A failure while parsing the list shows an error dialog and resets the session login
 * state.
 */
package kh.ipay.mobile.ui.bank.m_banking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import api.ImageLoader;
import api.ResponseListener;

import androidx.core.content.ContextCompat;

import device.DeviceInfo;

import dialog.DialogType;

import java.text.MessageFormat;
import java.util.ArrayList;

import json.JsonMapper;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.BankAccount;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bank.ActAccounts;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

import app.util.AmountFormatter;

public class ActMyBankAccounts extends ActCommon {
    /**
     * Filtered accounts for the list; rebuilt on each successful response and shared with the
     * adapter, which reads it by position.
     */
    private ArrayList<BankAccount> bankAccounts;
    private ListView accountList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_my_bank_accounts);
        accountList = (ListView) findViewById(R.id.lvAccList);
        setupActionBar(getString(R.string.my_accounts), R.drawable.back, true, 0, false);
        loadAccounts();
    }

    /**
     * The left icon goes through onBackPressed, which here just finishes.
     */
    public boolean actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.ivActionBarLeft:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Load accounts listed to current session
     */
    public void loadAccounts() {
        String url = app.session().buildAccountsUrl(true, true);
        String deviceId = DeviceInfo.getDeviceId(this);
        showProgress(true);
        app.getNetwork(this).request(null, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int status) {
                showProgress(false);

                if (status == 200) {
                    JsonMapper mapper = new JsonMapper();
                    IpayResponseArray responseArray;
                    // Parsing and filling the list share one try block. Any exception in it,
                    // including one from a body that is not an account array, is handled below as
                    // an error response.
                    try {
                        responseArray = mapper.fromJson(result, IpayResponseArray.class);
                        bankAccounts = new ArrayList<>();
                        JSONArray array = new JSONArray(responseArray.getResponseObject().toString());
                        // An empty array sends the user to add an account and closes this screen.
                        // A non-empty array whose items are all filtered out still shows an empty
                        // list.
                        if (array.length() == 0) {
                            Intent addaccount = new Intent(ActMyBankAccounts.this, ActAccounts.class);
                            startActivity(addaccount);
                            finish();
                        } else {
                            for (int i = 0; i < array.length(); i++) {
                                // An account is kept when isVerified is "Y" and status is "A", or
                                // when it is a savings scheme whatever its state. For example,
                                // "Y"/"A" is kept, "N"/"A" with savings "Y" is kept, and "Y"/"I"
                                // without savings is dropped; the comparisons are case-sensitive.
                                BankAccount bankAccount = mapper.fromJson(array.get(i).toString(), BankAccount.class);
                                // filter verified and active account or savings scheme
                                if (("Y".equals(bankAccount.getIsVerified()) && "A".equals(bankAccount.getStatus()))
                                        || "Y".equals(bankAccount.getIsSavingsScheme())) {
                                    bankAccounts.add(bankAccount);
                                }
                            }
                            AccountAdapter adapter = new AccountAdapter(ActMyBankAccounts.this, R.layout.my_acc_item, bankAccounts);
                            accountList.setAdapter(adapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Re-reads the body as a single error object; the null checks let an
                        // unexpected body fall through to the generic server error.
                        IpayResponseObject responseObject = mapper.fromJson(result, IpayResponseObject.class);
                        IpayError ipayError = null;
                        if (responseObject != null && responseObject.getResponseObject() != null) {
                            String responseJson = responseObject.getResponseObject().toString();
                            ipayError = mapper.fromJson(responseJson, IpayError.class);
                        }

                        if (ipayError != null && "504".equalsIgnoreCase(ipayError.getErrorCode())) {
                            showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
                                    DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (ipayError != null && ipayError.getErrorMessage() != null) {
                            showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR,
                                    getString(R.string.close));
                        } else {
                            showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }

                        // Runs after whichever dialog is shown, so any failure in this path clears
                        // the login state; a non-200 status below does not.
                        app.session().resetLoginState();
                    }
                } else {
                    showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
                            getString(R.string.close));
                }
            }
        });
    }

    /**
     * Finishes without the default handling, returning to whichever screen started this one.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Binds BankAccount rows into the given row layout. The constructor casts the context to
     * ActMyBankAccounts, so the adapter only works when created by this activity.
     */
    class AccountAdapter extends ArrayAdapter {
        private ArrayList<BankAccount> accounts;
        private int layoutId;
        private Context context;
        private ActMyBankAccounts activity;

        class ViewHolder {
            ImageView logo, showHideButton;
            TextView balance, accountNo, nickname;
            TextView historyButton;
        }

        public AccountAdapter(Context ctx, int layoutId, ArrayList<BankAccount> items) {
            super(ctx, layoutId, items);
            accounts = items;
            this.layoutId = layoutId;
            context = ctx;
            activity = (ActMyBankAccounts) ctx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row's ViewHolder when there is one, so findViewById runs only
            // when a row is first inflated.
            ViewHolder holder;
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
                holder = new ViewHolder();
                holder.logo = (ImageView) convertView.findViewById(R.id.ivBankLogo);
                holder.balance = (TextView) convertView.findViewById(R.id.tvBalance);
                holder.accountNo = (TextView) convertView.findViewById(R.id.tvAccNo);
                holder.nickname = (TextView) convertView.findViewById(R.id.tvAccNickName);
                holder.showHideButton = (ImageView) convertView.findViewById(R.id.ivShowHide);
                holder.historyButton = (TextView) convertView.findViewById(R.id.btnHistory);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A one-element array lets the click listener flip the flag. It is recreated on every
            // bind, and the icon is reset below, so a reused row starts again showing getAccountNo
            // with the closed eye.
            final boolean[] isHidden = new boolean[1];
            isHidden[0] = false;

            if (accounts.size() > 0) {
                final BankAccount account = accounts.get(position);
                if (account.getLogo() != null) {
                    ImageLoader.getInstance(ActMyBankAccounts.this).load(account.getLogo()).into(holder.logo);
                }

                // Only an exact empty string shows 0.00, and the text is currency, space, amount;
                // for example, currency "USD" with an empty amount gives "USD 0.00".
                if (!"".equals(account.getAvailableAmmount())) {
                    holder.balance.setText(MessageFormat.format("{0} {1}", account.getCurrency(), AmountFormatter.format(account.getAvailableAmmount())));
                } else {
                    holder.balance.setText(MessageFormat.format("{0} {1}", account.getCurrency(), "0.00"));
                }

                holder.accountNo.setText(account.getAccountNo());
                holder.showHideButton.setImageDrawable(context.getDrawable(R.drawable.close_eye));
                // Savings-scheme rows show a fixed label in light red instead of the nickname;
                // both branches set the colour so a recycled row doesn't keep the other one.
                if ("Y".equals(account.getIsSavingsScheme())) {
                    holder.nickname.setText(getString(R.string.savings_scheme));
                    holder.nickname.setTextColor(ContextCompat.getColor(activity, R.color.light_red));
                } else {
                    holder.nickname.setText(account.getNickname());
                    holder.nickname.setTextColor(ContextCompat.getColor(activity, R.color.black));
                }

                final ViewHolder finalHolder = holder;
                holder.showHideButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The first tap shows getBankAccountNumber with the open-eye icon, the
                        // next restores getAccountNo with the closed eye, and later taps keep
                        // alternating.
                        if (!isHidden[0]) {
                            finalHolder.accountNo.setText(account.getBankAccountNumber());
                            finalHolder.showHideButton.setImageDrawable(context.getDrawable(R.drawable.open_eye));
                            isHidden[0] = true;
                        } else {
                            finalHolder.accountNo.setText(account.getAccountNo());
                            finalHolder.showHideButton.setImageDrawable(context.getDrawable(R.drawable.close_eye));
                            isHidden[0] = false;
                        }
                    }
                });

                // Opens the statement for this row's account, passing the account object and
                // whether it is a savings scheme.
                holder.historyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActAccStatement.class);
                        intent.putExtra("account", account);
                        intent.putExtra("isSavingsScheme", "Y".equals(account.getIsSavingsScheme()));
                        startActivity(intent);
                    }
                });
            }
            return convertView;
        }
    }
}
