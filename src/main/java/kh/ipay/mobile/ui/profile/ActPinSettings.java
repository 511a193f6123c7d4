/*
 * PIN settings screen with two rows. Reset PIN opens a confirmation dialog; confirming it logs the
 * user out and clears the session. Update PIN shows guests a sign-in or register prompt. Other
 * users go to the PIN screen for a result with request code 107, with a toast first when the
 * default PIN is still in place.
 */
package kh.ipay.mobile.ui.profile;

import model.FdAction;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dialog.DialogType;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.settings.ActPin;

public class ActPinSettings extends ActCommon {
    /**
     * Set to Update_pin by openUpdatePin.
     */
    FdAction pinAction;
    LinearLayout resetPinLayout,updatePinLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pin_settings);
        String setting = getResources().getString(R.string.pin_setting);
        setupActionBar(setting, R.drawable.back, true,0, false);

        resetPinLayout = (LinearLayout) findViewById(R.id.lytResetPin);
        resetPinLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showResetPinDialog();
            }
        });

        updatePinLayout=(LinearLayout)findViewById(R.id.lytUpdatePin);
        updatePinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUpdatePin();
            }
        });
    }

    /**
     * Builds the confirmation from the logout dialog layout, replacing its title, message and
     * button texts with the reset-PIN strings.
     */
    private void showResetPinDialog(){
        final Dialog dialog = new Dialog(ActPinSettings.this);
        // Touching outside does not close the dialog, so only Reset or Cancel dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(ActPinSettings.this, kh.ipay.mobile.R.drawable.dialog_box));
        dialog.setContentView(kh.ipay.mobile.R.layout.logout_confirm_dialog);
        Button ok = (Button) dialog.findViewById(kh.ipay.mobile.R.id.btnOk);
        Button cancel = (Button) dialog.findViewById(kh.ipay.mobile.R.id.btnCancel);
        TextView title = (TextView) dialog.findViewById(kh.ipay.mobile.R.id.tvTitle);
        title.setText(getString(R.string.reset_pin));
        TextView tvMessage = (TextView) dialog.findViewById(kh.ipay.mobile.R.id.tvmessage);
        tvMessage.setText(getString(R.string.resetpin_dialog_message));

        ok.setText(getString(R.string.reset));
        cancel.setText(getString(R.string.cancel));
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs out first and then clears the session data, so the reset amounts to signing
                // out and signing in again.
                logoutSession();
                app.getSession().clearSession();
                dialog.dismiss();
            }

        });
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }

        });
        dialog.show();

    }

    public void openUpdatePin(){
        pinAction = FdAction.Update_pin;
        // Guests are detected by comparing the current user type with the guest type code, and
        // they get an info dialog with request code 6.
        if(app.getSession().currentUserType() == app.getSession().guestUserType()){
            showErrorIfSessionActive(getString(R.string.singin_register), getString(R.string.try_me_register_popup), DialogType.INFO, 6, getString(R.string.close));
        }else{
            // The default PIN "0000" (also while none is set) only adds a toast; the update
            // screen still opens.
            if(app.getSession().pinMatches("0000")){
                Toast.makeText(ActPinSettings.this, R.string.default_pin, Toast.LENGTH_LONG).show();
            }
            Intent intentPin = new Intent(ActPinSettings.this, ActPin.class);
            // The reset flag is passed as the string "true", not a boolean, and security_type 107
            // matches the request code.
            intentPin.putExtra("show_reset", "true");
            intentPin.putExtra("security_type", 107);
            startActivityForResult(intentPin, 107);
        }
    }

    public boolean actionBarClick(View v) {
        // Only the left icon does anything, closing the screen; any click is reported as handled.
        if (v.getId() == kh.ipay.mobile.R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }
}
