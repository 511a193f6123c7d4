/*
 * Collects an account number and nickname for a bank picked on the previous screen, then registers
 * that bank account for the signed-in customer. The register button first checks the inputs and
 * fetches an expiry time from the server. That time is stored in the session and shown, in whole
 * minutes, in a confirmation dialog. Choosing to go ahead registers at once when the session
 * already holds an account id from getIpayAccountId. Otherwise it first fetches the customer's
 * accounts to store the primary one's id. A successful registration stores the returned upid as
 * the activity's screen name, records when verification started and swaps this screen for
 * AmountVerificationFragment.
 */
package app.bank.account;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import api.ImageLoader;
import api.ResponseListener;

import network.RequestPriority;
import network.ResponseCode;

import device.DeviceInfo;

import dialog.DialogType;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.Date;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.ExpireResponse;
import kh.ipay.mobile.models.bank.RegisterBankAccount;
import kh.ipay.mobile.models.profile.IPayAccount;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bank.ActAccounts;

import org.json.JSONArray;

import androidx.core.content.ContextCompat;

  /**
   * The host activity must be an ActAccounts, since it is cast in onCreateView. It supplies the
   * session, the API client, the progress spinner and the error dialogs used by each request here.
   */
  public class BankBranchFragment extends Fragment {
    ActAccounts activity;
    TextView accountNoView;
    TextView nicknameView;
    String bankTitle;
    /**
     * Set from the "id" argument only when that argument is non-zero; otherwise it stays 0 and is
     * sent as 0.
     */
    int bankId;
    /**
     * Sent as the branch of each registration; nothing in this class changes it from 1.
     */
    private int branchId =1;

    /**
     * Re-checks the inputs, then posts a registration built from the bank id, the fixed branch,
     * the typed account number and nickname, and the session's account and customer ids. It is
     * called only from the confirmation dialog or from loadPrimaryAccount, so the account id is
     * whatever the session holds at that moment.
     */
    private void registerAccount(){
        // Clears any earlier error marker; validateInputs sets a new one if the field is still
        // empty.
        accountNoView.setError(null);
        String bankAccountNo = accountNoView.getText().toString();
        String nickName = nicknameView.getText().toString();
        // validateInputs returns true when a field is missing, so the request is sent only when it
        // returns false.
        if(!validateInputs()){
            RegisterBankAccount bankAccount = new RegisterBankAccount();
            bankAccount.setBankId(bankId);
            bankAccount.setBranchId(branchId);
            bankAccount.setAccountNo(bankAccountNo);
            bankAccount.setIpayAccountId(activity.app.getSession().getIpayAccountId());
            bankAccount.setNickname(nickName);
            bankAccount.setCustomerId(activity.app.getSession().getCustomerId());
            String registerUrl = activity.app.getSession().getBankAccountRegisterUrl();
            String deviceId  = DeviceInfo.getDeviceId(this.getActivity());
            // The spinner stays up until the callback ends; the hide call after the try/catch runs
            // on every path, including parse failures.
            activity.showProgress(true);
            activity.app.getApiClient(getActivity()).registerBankAccount(bankAccount, registerUrl, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String response, int statusCode) {

                    try {
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            Gson mapper = new Gson();
                            IpayResponseObject ipayResponse = mapper.fromJson(response, IpayResponseObject.class);

                            // A 200 status alone is not success: the envelope's response code must
                            // also match the success code, otherwise its response object is read
                            // as an error.
                            if (ResponseCode.success.matches(ipayResponse.getResponseCode())) {

                                //screen name is the upid response
                                activity.screenName = ipayResponse.getResponseObject().get("upid").getAsString();
                                // The start time, in milliseconds, is keyed by the same upid that
                                // is passed on to the next screen as "cus_upid".
                                activity.app.getSession().saveVerificationStartTime(activity.screenName, System.currentTimeMillis());

                                Bundle bundle = new Bundle();
                                bundle.putString("cus_upid", activity.screenName);
                                Fragment fragment = new AmountVerificationFragment();
                                fragment.setArguments(bundle);
                                FragmentManager fragmentManager = getFragmentManager();
                                fragmentManager.beginTransaction()
                                        .replace(R.id.content, fragment)
                                        .commit();
                                // Pairs with styleTabOne, which BankListFragment calls when it
                                // opens this screen.
                                activity.styleTabTwo();
                            } else {
                                // An error envelope without a message falls back to the generic
                                // server error text.
                                IpayError error = mapper.fromJson(ipayResponse.getResponseObject().toString(), IpayError.class);
                                if (error.getErrorMessage() != null) {
                                    activity.showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                                } else {
                                    activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                                }
                            }
                        } else {
                            activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }
                    } catch (Exception e) {
                        // Any exception in the block, such as a body that is not a valid envelope
                        // or a success object without "upid", ends in the generic server error.
                        activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }
                    activity.showProgress(false);
                }
            }, RequestPriority.NORMAL);
        }
    }

    /**
     * Builds the accounts URL as prefix + customer id + suffix, so customer 42 gives prefix + "42"
     * + suffix. It fetches the customer's accounts, stores the id of the first one flagged
     * primary, then calls registerAccount.
     */
    private void loadPrimaryAccount() {
        int userId = activity.app.getSession().getCustomerId();
        String endPoint = activity.app.getSession().getAccountsEndPointPrefix() + userId + activity.app.getSession().getAccountsEndPointSuffix();
        String deviceId = DeviceInfo.getDeviceId(activity);
        try {
            activity.showProgress(true);
            activity.app.getApiClient(activity).sendRequest(null, endPoint, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String response, int status) {
                    // Hidden at once because registerAccount shows the spinner again for its own
                    // request.
                    activity.showProgress(false);
                    if (status == HttpURLConnection.HTTP_OK) {
                        Gson mapper = new Gson();
                        try {
                            IpayResponseArray deposits = mapper.fromJson(response, IpayResponseArray.class);
                        JSONArray json = new JSONArray(deposits.getResponseObject().toString());
                        for (int i = 0; i < json.length(); i++) {
                            IPayAccount ipayAccount = mapper.fromJson(json.get(i).toString(), IPayAccount.class);
                            // Only the first primary entry is used. If no entry is primary, the
                            // stored id is left as it was and registration still goes ahead.
                            if (ipayAccount.isPrimaryAccount()) {
                                activity.app.getSession().setIpayAccountId(ipayAccount.getIpayAccountId());
                                break;
                            }

                        }
                        registerAccount();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The body is read again as an error envelope to choose the message. A
                        // "504" error code gets the connection dialog, which is shown only while
                        // the session is active.
                        JsonObject errorObj = mapper.fromJson(response, IpayResponseObject.class).getResponseObject();
                        IpayError error = mapper.fromJson(errorObj.toString(), IpayError.class);
                        if ("504".equalsIgnoreCase(error.getErrorCode())) {
                            activity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                        } else if (error.getErrorMessage() != null) {
                            activity.showError(getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                        } else {
                            activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                        }

                        // The session is cleared after any failure to read the account list,
                        // whichever message was shown.
                        activity.app.getSession().clearSession();
                    }
                } else {
                    activity.showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                }
            }
        });
    } catch(Exception e) {
            // Covers exceptions thrown while building or sending the request, not those raised
            // inside the callback.
            activity.showError(getString(R.string.error),getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
    }
}



    /**
     * Checks that both fields are non-empty, marking and focusing only the first empty one
     * (account number before nickname). Returns true when something is missing.
     */
    private boolean validateInputs(){
        boolean cancel = false;
        View focusView = null;

        String email = accountNoView.getText().toString();
        String user   =nicknameView.getText().toString();

        if(TextUtils.isEmpty(email)){
            accountNoView.setError(getString(R.string.account_no_required));
            focusView=accountNoView;
            cancel=true;
        }
        else  if (TextUtils.isEmpty(user)) {
            nicknameView.setError(getString(R.string.nickname_required));
            focusView = nicknameView;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because both branches set the two
        // together.
        if ( cancel ) {
            focusView.requestFocus();
        }

        return cancel;
    }

    /**
     * Runs when the register button is tapped. With valid input it fetches the expiry time, stores
     * it in the session and opens the confirmation dialog, so no registration is sent until the
     * user confirms.
     */
    public void checkExpiry() {
        if(!validateInputs()) {
            final String endPoint = activity.app.getSession().getExpiryTimeEndPoint();
            activity.showProgress(true);
            String deviceId = DeviceInfo.getDeviceId(activity);
            activity.app.getApiClient(activity).sendRequest(null, endPoint, deviceId, new ResponseListener() {
                @Override
                public void onRequestComplete(String response, int status) {
                    activity.showProgress(false);
                    // For a non-200 status the spinner is hidden and the generic server error is shown.
                    if (status == HttpURLConnection.HTTP_OK) {
                        Gson mapper = new Gson();
                        IpayResponseObject ipayResponse = mapper.fromJson(response, IpayResponseObject.class);
                        boolean isValid = ResponseCode.success.matches(ipayResponse.getResponseCode());
                        JsonObject ipayResObj = ipayResponse.getResponseObject();
                        if (isValid) {
                            ExpireResponse expireTime = mapper.fromJson(ipayResObj, ExpireResponse.class);
                            activity.app.getSession().setExpiryTime(expireTime.getExpiaryTime());
                            // The value is treated as milliseconds and truncated to whole minutes:
                            // 900000 / 1000 = 900, then 900 / 60 = 15; 119999 gives 1.
                            long minutes = expireTime.getExpiaryTime() / 1000 / 60;
                            showConfirmationDialog(minutes);
                        } else {
                            IpayError error = mapper.fromJson(ipayResObj.toString(), IpayError.class);
                            // Same 504 handling as in loadPrimaryAccount, but the session is not
                            // cleared on this path.
                            if ("504".equalsIgnoreCase(error.getErrorCode())) {
                                activity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                            } else if (error.getErrorMessage() != null) {
                                activity.showError(activity.getString(R.string.error), error.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
                            } else {
                                activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                            }

                        }
                    } else {
                        activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, getString(R.string.close));
                    }

                }
            });


        }
    }

    /**
     * Shows a dialog whose message includes the minutes value. "Ready now" starts registration,
     * and "do later" only closes the dialog.
     */
    public void showConfirmationDialog(long minutes) {
        final Dialog dialog = new Dialog(activity);
        // A touch outside does not close it; the back key still can, as setCancelable is not
        // called.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.act_account_confirmation);
        Drawable d = ContextCompat.getDrawable(activity,R.drawable.dialog_box);
        // Insets of 30 px left and right and 100 px top and bottom keep the background away from
        // the window edges, while the window itself spans the full width.
        InsetDrawable inset = new InsetDrawable(d, 30, 100, 30, 100);
        dialog.getWindow().setBackgroundDrawable(inset);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button readyNowBtn=(Button)dialog.findViewById(R.id.btnReadyNow);
        Button doLaterBtn = (Button)dialog.findViewById(R.id.doLater);

        TextView tvMessage = (TextView)dialog.findViewById(R.id.verifyMsg);
        TextView tvMessage2 = (TextView)dialog.findViewById(R.id.verifyMsg2);
        // The message is the second part, a space, the minutes, a space and the third part, so 15
        // minutes appears as "<second part> 15 <third part>".
        tvMessage2.setText(getString(R.string.act_verify_confirm_msg_second_part)+" "+minutes+" "+getString(R.string.act_verify_confirm_msg_third_part));

        readyNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a stored iPay account id, look up the primary account before registering
                if(activity.app.getSession().getIpayAccountId()==0){
                    loadPrimaryAccount();
                }
                else {
                    registerAccount();
                }
                // The dialog closes right after the request starts; any results or errors appear
                // through the activity, not this dialog.
                dialog.dismiss();
            }
        });
        doLaterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * getArguments() must be non-null here. The "id", "title" and "logo" keys are the ones
     * BankListFragment sets. With an id of 0, the bank header keeps its layout content and bankId
     * stays 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View actBankBranch=inflater.inflate(R.layout.act_bank_branch,container, false);
        accountNoView      = (TextView) actBankBranch.findViewById(R.id.etActNumber);
        nicknameView    = (TextView) actBankBranch.findViewById(R.id.etActNickName);
        activity = (ActAccounts) getActivity();
        if(getArguments().getInt("id")!=0){
            ImageView logo = (ImageView)actBankBranch.findViewById(R.id.ivBank);
            TextView bankTitleView = (TextView)actBankBranch.findViewById(R.id.tvBankName);
            bankTitle = getArguments().getString("title");
            String bankLogoImagePath= getArguments().getString("logo");
            bankId = getArguments().getInt("id", 1);
            // A null logo path hides the image instead of leaving an empty slot.
            if(bankLogoImagePath != null){
                ImageLoader.getInstance(getActivity()).load(bankLogoImagePath).into(logo);
            }else{
                logo.setVisibility(View.GONE);
            }
            bankTitleView.setText(bankTitle);
        }
        Button registerAccountbtn = (Button)actBankBranch.findViewById(R.id.btnAssociate);
        registerAccountbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Goes through checkExpiry rather than registerAccount, so valid input always
                // leads to the confirmation dialog first.
                checkExpiry();
            }
        });

        activity.hideKeyboardPopupOnStartingUI(actBankBranch.findViewById(R.id.actv_bank_branch));

        return actBankBranch;
    }
}
