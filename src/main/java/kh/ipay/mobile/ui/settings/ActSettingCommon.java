/*
 * Serves as the shared base for the settings screens: it sets the settings layout, offers a PIN
 * reset confirmation, and starts the PIN update and PIN settings screens. After PIN authentication
 * returns, it opens the chosen settings screen. Subclasses record the requested destination in
 * settingType and then launch ActPin with request code 101. onActivityResult reads settingType
 * back to decide which activity to open. Try-me sessions are detected by comparing the session
 * login type with the try-me login type; they get a register prompt instead of the password or
 * profile screens.
 */
package kh.ipay.mobile.ui.settings;

import model.FdAction;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dialog.DialogType;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.profile.ActChangePwd;
import kh.ipay.mobile.ui.profile.ActPinSettings;
import kh.ipay.mobile.ui.profile.ActProfile;
import androidx.core.content.ContextCompat;

public class ActSettingCommon extends ActCommon {
    /**
     * Destination chosen by the last settings click. It must be assigned before ActPin is
     * launched, because onActivityResult and the fingerprint callback in ActSettings switch on it
     * when control returns. While it is null, onActivityResult does nothing.
     */
    FdAction settingType;

    /**
     * Builds a dialog on the logout confirmation layout, retitled for PIN reset. Touches outside
     * do not close it, so the user closes it with Reset or Cancel.
     */
    private void showResetPinDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.dialog_box));
        dialog.setContentView(R.layout.logout_confirm_dialog);
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvmessage);
        tvTitle.setText(getString(R.string.reset_pin));
        tvMessage.setText(getString(R.string.resetpin_dialog_message));
        btnOk.setText(getString(R.string.reset));
        btnCancel.setText(getString(R.string.cancel));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset ends the session through logoutSession, then wipes locally stored session
                // data, and dismisses the dialog last.
                logoutSession();
                app.getSession().clearData();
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
     * Handles action bar taps: only the left back icon finishes the activity, yet true is returned
     * for every view.
     */
    public boolean actionBarClick(View v) {
        if (v.getId() == R.id.ivActionBarLeft) {
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);
        // Acts only on request code 101, the code the subclasses use when PIN authentication is
        // enabled. A cancelled result, a null settingType, or codes 100 and 103 leave the screen
        // unchanged. For example, Transaction_settings with an OK result opens
        // ActApplicationTransactionSettings with type transaction.
        if (aResultCode != RESULT_CANCELED && settingType != null && aRequestCode == 101) {
            Intent intent = null;
            switch(settingType) {
                case Change_password:
                    // Try-me sessions get a register prompt, and the early return skips
                    // startActivity, so no screen opens.
                    if(app.getSession().getLoginType() == app.getSession().getTryMeLoginType()) {
                        showErrorIfSessionActive(getString(R.string.singin_register), getString(R.string.try_me_register_popup), DialogType.INFO, 6, getString(R.string.close));
                        return;
                    } else {
                        intent = new Intent(this, ActChangePwd.class);
                    }

                    break;
                case Transaction_settings:
                    intent = new Intent(this, ActApplicationTransactionSettings.class);
                    intent.putExtra("type", "transaction");
                    break;
                case Application_settings:
                    intent = new Intent(this, ActApplicationTransactionSettings.class);
                    intent.putExtra("type", "application");
                    break;
                case My_profile_settings:
                    if(app.getSession().getLoginType() == app.getSession().getTryMeLoginType()) {
                        showErrorIfSessionActive(getString(R.string.singin_register), getString(R.string.try_me_register_popup), DialogType.INFO, 6, getString(R.string.close));
                        return;
                    } else {
                        intent = new Intent(this, ActProfile.class);
                    }
                    break;
                // Any other action, including Update_pin, starts nothing here.
                default:
                    return;
            }
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting_common);
        setupActionBar(getResources().getString(R.string.settings), R.drawable.back, true, 0, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void resetPin(View view) {
        showResetPinDialog();
    }

    public void updatePin(View view){
        settingType = FdAction.Update_pin;
        // Update_pin is stored first, though the try-me check may then stop the flow with a
        // register prompt.
        if(app.getSession().getLoginType() == app.getSession().getTryMeLoginType()) {
            showErrorIfSessionActive(getString(R.string.singin_register), getString(R.string.try_me_register_popup), DialogType.INFO, 6, getString(R.string.close));
            return;
        } else {
            // When the session PIN matches 0000, a long toast with the default_pin message appears
            // before ActPin opens.
            if(app.getSession().pinMatches("0000")){
                Toast.makeText(this, R.string.default_pin, Toast.LENGTH_LONG).show();
            }
            Intent intent = new Intent(this, ActPin.class);
            intent.putExtra("show_reset", "true");
            intent.putExtra("security_type", 103);
            // Request code 103 is not one that onActivityResult in this class acts on.
            startActivityForResult(intent, 103);
        }
    }

    public void pinSettingsClick(View view) {
        startActivity(new Intent(this, ActPinSettings.class));
    }
}
