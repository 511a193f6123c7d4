/*
 * Toggles one list row between its stored account number and the full number fetched from the
 * server. The one-element revealed array is shared with the adapter's bind and with
 * BankNumberFetchCallback, which sets it once the number arrives.
 */
package kh.ipay.mobile.ui.profile;

import android.view.View;

import device.DeviceInfo;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;

class EyeToggleClickListener implements View.OnClickListener{
    final boolean[] revealed;
    final AssociatedBankAccount account;
    final ActAssociatedBankAccounts.AssociatedBankAccountAdapter.ViewHolder holder;
    final ActAssociatedBankAccounts.AssociatedBankAccountAdapter adapter;
                    
    EyeToggleClickListener(ActAssociatedBankAccounts.AssociatedBankAccountAdapter adapter,boolean[] revealed, AssociatedBankAccount account,
                            ActAssociatedBankAccounts.AssociatedBankAccountAdapter.ViewHolder holder) {
        this.adapter=adapter;
        this.revealed = revealed;
        this.account = account;
        this.holder = holder;
    }
    
    @Override
    public void onClick(View view) {
       
        // Revealing needs a request to the account-number URL with the account's upid appended.
        // Concealing is done locally by putting back the stored number and the closed-eye icon.
        if (!revealed[0]) { //switch from concealed to revealed
            //Get Bank Account Number and Show
        String serverUrl = adapter.activity.app.getSettings().getAccountNumberUrl() + account.getUpid();
        String sessionId = DeviceInfo.getSessionId(adapter.activity);
        adapter.activity.showProgress(true);
        adapter.activity.app.getRestClient(adapter.activity).get(null, serverUrl, sessionId, new BankNumberFetchCallback(this));
    } else { //switch from revealed to concealed
            holder.tvAccNo.setText(account.getAccountNo());
            holder.ivShowHide.setImageDrawable(adapter.context.getDrawable(R.drawable.close_eye));
            revealed[0] = false;
        }

    }
}
