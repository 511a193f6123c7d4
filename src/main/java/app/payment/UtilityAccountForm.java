/*
 * Manages the utility account header of a payment screen. The constructor reads launch arguments
 * to prefill the account number, regex, due amount and either favourite or schedule details. It
 * can also pin a fixed account prefix. validateAccount checks the field. saveFavourite sends the
 * account, merchant id and nickname to the favourite API, reports success through the
 * FavouriteListener and then leaves the screen. It reuses favouriteId and utilityMerchantId, which
 * the constructor set from the arguments.
 */
package app.payment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;

import com.google.gson.Gson;

import dialog.DialogType;

import network.ResponseCode;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.favourite.UtilityFavRequest;
import kh.ipay.mobile.models.favourite.UtilityMerchantFavResponse;
import kh.ipay.mobile.models.notification.SchedulePaymentNotification;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import callback.ApiCallback;
import api.FavouriteApi;

import app.merchant.MerchantType;

import app.billing.AmountInputView;
import app.billing.FavouriteListener;

public class UtilityAccountForm {

    private IPayApplication app;
    private ActCommon activity;
    private AmountInputView amountInput;
    private LinearLayout headerLayout;

    TextInputLayout accountInputLayout;
    public EditText accountNumberField;

    private FavouriteListener favouriteStore;
    private boolean isFavourite;
    /**
     * Stays 0 unless favourite arguments supply it or an add call returns one; the update path
     * sends this value.
     */
    private int favouriteId = 0;

    private int utilityMerchantId = 0;
    /**
     * Null when the arguments carry no "accRegex", in which case validation only checks for
     * emptiness.
     */
    private String accountRegex;
    private boolean isScheduled = false;
    private SchedulePaymentNotification schedule;

    Bundle args;

    public UtilityAccountForm(ActCommon activity, LinearLayout header, Bundle args,
                              AmountInputView amountInput, FavouriteListener favouriteStore) {
        app = activity.app;
        this.activity = activity;
        this.amountInput = amountInput;
        this.favouriteStore = favouriteStore;
        headerLayout = header;
        this.args = args;

        headerLayout.setVisibility(View.VISIBLE);

        accountNumberField = (EditText) header.findViewById(R.id.etUtilityAccNo);
        accountInputLayout = (TextInputLayout) header.findViewById(R.id.lytUtllAccNo);

        // A schedule argument, read further down, can replace this merchant id.
        utilityMerchantId = args.getInt("utility_merchant_id", 0);
        String labelText = args.getString("label_text");
        // The hint is set only when no account number is supplied.
        if (args.containsKey("util_ac_no")) {
            String accountNumber = args.getString("util_ac_no");
            accountNumberField.setText(accountNumber);
        } else {
            accountInputLayout.setHint(labelText);
        }

        if (args.containsKey("accRegex")) {
            accountRegex = args.getString("accRegex");
        }

        if (args.containsKey("due_amount")) {
            amountInput.setAmount(args.getString("due_amount"), false);
        }

        // The favourite branch wins. If both favourite and schedule arguments are present, the
        // schedule is ignored.
        if (args.containsKey("isFavourite") && args.getBoolean("isFavourite", false)) {
            // Load favorite details
            favouriteId = args.getInt("favId", 0);
            isFavourite = true;

            if (args.getBoolean("isEdit")) disableAccountEditing();

        } else if (args.containsKey("schedule")) {
            // Load schedule details
            isScheduled = true;
            // Uses the scheduled account number and merchant id, overriding any "util_ac_no" text
            // set above.
            schedule = (SchedulePaymentNotification) args.getSerializable("schedule");
            accountNumberField.setText(schedule.getUtilityAccountNumber());
            utilityMerchantId = schedule.getUtilityMerchantId();
        }

        if (args.containsKey("accFormat")) {
            final String format = args.getString("accFormat");

            // Runs last, so a fixed prefix replaces any account number set from "util_ac_no" or a
            // schedule.
            accountNumberField.setText(format);
            accountNumberField.setSelection(format.length());

            // Restore the fixed account prefix whenever the input gets shorter than it
            accountNumberField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // Example with prefix "01": deleting one character leaves "0", which is
                    // shorter than 2. The text is reset to "01" with the cursor at the end. The
                    // resulting callback sees length 2 and stops.
                    if (charSequence.length() < format.length()) {
                        accountNumberField.setText(format);
                        accountNumberField.setSelection(format.length());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    public void disableAccountEditing() {

        accountNumberField.setEnabled(false);
        accountNumberField.setTextColor(activity.getResources().getColor(R.color.tab_header_dark_grey));
    }

    /**
     * Returns true when a problem is found. Empty text returns true and marks the field. A value
     * failing the whole-string regex also returns true, but sets no field error. With regex
     * "\\d+", "123" returns false.
     */
    public boolean validateAccount() {

        boolean firstError = true;

        if (accountNumberField.getText().toString().isEmpty()) {
            accountNumberField.setError(activity.getString(R.string.invalid_benef_acno));
            accountNumberField.requestFocus();
            firstError = false;
        } else if (accountRegex != null) {
            if (!accountNumberField.getText().toString().matches(accountRegex)) {
                firstError = false;
            }
        }

        return !firstError;
    }

    public void saveFavourite(boolean isAdd, final String nickname) {

        UtilityFavRequest request = new UtilityFavRequest();
        request.setNickname(nickname);
        request.setUtilityCustAccountNo(accountNumberField.getText().toString());
        request.setUtilityMerchantId(utilityMerchantId);
        // The "isUtilityAccountChangable" string is passed through from the arguments and may be
        // null if absent.
        request.setIsUtilityAccountChangable(args.getString("isUtilityAccountChangable"));

        // isAdd chooses between creating a favourite and updating the one identified by
        // favouriteId.
        if (isAdd) {
            new FavouriteApi().addFavourite(activity, MerchantType.Utility_merchant, request, new ApiCallback() {

                @Override
                public void onResponse(IpayResponseObject response) {
                    // Non-success responses are ignored here, so the screen stays open with no
                    // message from this callback.
                    if (ResponseCode.success.matches(response.getResponseCode())) {
                        UtilityMerchantFavResponse result = new Gson().fromJson(
                                response.getResponseObject(), UtilityMerchantFavResponse.class);

                        // Keeps the server-assigned id so a later update call from this form
                        // targets the new favourite.
                        favouriteId = result.getFavouriteId();

                        favouriteStore.onFavouriteSaved(nickname, result);
                        activity.showError(activity.getString(R.string.success),
                                activity.getString(R.string.fav_save_success),
                                DialogType.SUCCESS, activity.getString(R.string.err_continue));

                        activity.openHomeOrPending();
                    }
                }
            });
        } else {
            // Unlike the add path, this leaves favouriteId unchanged.
            new FavouriteApi().updateFavourite(activity, MerchantType.Utility_merchant, favouriteId, request, new ApiCallback() {
                @Override
                public void onResponse(IpayResponseObject response) {
                    if (ResponseCode.success.matches(response.getResponseCode())) {
                        UtilityMerchantFavResponse result = new Gson().fromJson(
                                response.getResponseObject(), UtilityMerchantFavResponse.class);

                        favouriteStore.onFavouriteSaved(nickname, result);

                        activity.showError(activity.getString(R.string.success),
                                activity.getString(R.string.fav_update_success),
                                DialogType.SUCCESS, activity.getString(R.string.err_continue));

                        activity.openHomeOrPending();
                    }
                }
            });
        }
    }
}
