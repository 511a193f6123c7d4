/*
 * Handles the reply to the account-number lookup started by EyeToggleClickListener, reaching the
 * row holder, the adapter and the activity through that listener. On success it writes the full
 * number into the row, switches the icon to the open eye and marks the row revealed. Otherwise it
 * shows one of the activity's error dialogs.
 */
package kh.ipay.mobile.ui.profile;

import com.google.gson.Gson;

import dialog.DialogType;

import network.ResponseCode;

import api.ResponseListener;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.BankAccountNumber;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;

class BankNumberFetchCallback implements ResponseListener{
    /**
     * The source of the row views and of the shared revealed flag; the callback keeps no state of
     * its own.
     */
    final EyeToggleClickListener listener;

    BankNumberFetchCallback(EyeToggleClickListener listener) {
        this.listener=listener;
    }


    @Override
    public void onRequestComplete(String responseBody, int responseCode) {
        // Progress is hidden first, because the listener turned it on just before sending the
        // request.
        listener.adapter.activity.showProgress(false);
        if (responseCode == 200) {
            Gson mapper = new Gson();
            IpayResponseObject ipayResponseObject = mapper.fromJson(responseBody,
                    IpayResponseObject.class);
            boolean success = ResponseCode.success.matches(ipayResponseObject.getResponseCode());
            String jsonString = ipayResponseObject.getResponseObject().toString();

            if (success) {
                BankAccountNumber bankAccountNumber = mapper.fromJson(jsonString, BankAccountNumber.class);
                listener.holder.tvAccNo.setText(bankAccountNumber.getBankAccount());
                listener.holder.ivShowHide.setImageDrawable(listener.adapter.context.getDrawable(R.drawable.open_eye));
                // Only a successful lookup sets the flag, so after an error the row stays
                // concealed and the next tap asks again.
                listener.revealed[0] = true;
            } else {
                IpayError ipayError = mapper.fromJson(jsonString, IpayError.class);
                // Error 504 shows the session-aware connection dialog; otherwise the server's
                // message is shown, or a generic server error when it has none.
                if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
                    listener.adapter.activity.showErrorIfSessionActive(listener.adapter.activity.getString(R.string.oops),
                            listener.adapter.activity.getString(R.string.error_internet_connection),
                            DialogType.CONNECTION, 504, listener.adapter.activity.getString(R.string.close));
                } else if (ipayError.getErrorMessage() != null) {
                    listener.adapter.activity.showError(listener.adapter.activity.getString(R.string.error), ipayError.getErrorMessage(),
                            DialogType.ERROR, listener.adapter.activity.getString(R.string.close));
                } else {
                    listener.adapter.activity.showError(listener.adapter.activity.getString(R.string.error),
                            listener.adapter.activity.getString(R.string.error_server),
                            DialogType.ERROR, listener.adapter.activity.getString(R.string.close));
                }
            }
        } else {
            listener.adapter.activity.showError(listener.adapter.activity.getString(R.string.error),
                    listener.adapter.activity.getString(R.string.error_server),
                    DialogType.ERROR, listener.adapter.activity.getString(R.string.close));
        }

    }
}
