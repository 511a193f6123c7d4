/*
 * Provides the settings click handlers without any fingerprint option, so every path goes through
 * ActPin. Each handler stores settingType before launching. With PIN authentication enabled, it
 * launches ActPin as security type 104 with a screen-specific description and request code 101,
 * which the base onActivityResult routes to the chosen screen. Otherwise it launches ActPin as
 * type 100 with request code 100, which that method does not route.
 */
package kh.ipay.mobile.ui.settings;

import model.FdAction;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import kh.ipay.mobile.R;

public class ActSettingsLower extends ActSettingCommon {

    /**
     * Application settings: a successful PIN under request code 101 leads to
     * ActApplicationTransactionSettings with type application.
     */
    public void applicationSettingsClick(View view) {
        settingType = FdAction.Application_settings;
        Intent intent;
        int requestCode;
        if(app.getSession().isPinAuthEnabled()){
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 104);
            intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_app_settings));
            requestCode = 101;
        } else {
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 100);
            requestCode = 100;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Password change: after PIN success, try-me sessions get a register prompt instead of
     * ActChangePwd.
     */
    public void changePassWord(View view) {
        settingType = FdAction.Change_password;
        Intent intent;
        int requestCode;
        if(app.getSession().isPinAuthEnabled()){
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 104);
            intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_change_pw));
            requestCode = 101;
        } else {
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 100);
            requestCode = 100;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Profile: after PIN success, try-me sessions get a register prompt instead of ActProfile.
     */
    public void myProfileSettings(View view) {
        settingType = FdAction.My_profile_settings;
        Intent intent;
        int requestCode;
        if(app.getSession().isPinAuthEnabled()){
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 104);
            intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_settings));
            requestCode = 101;
        } else {
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 100);
            requestCode = 100;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Only defers to the base onCreate, which sets the settings layout and action bar.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Transaction settings: success leads to ActApplicationTransactionSettings with type
     * transaction.
     */
    public void transactionSettingsClick(View view){
        settingType = FdAction.Transaction_settings;
        Intent intent;
        int requestCode;
        if(app.getSession().isPinAuthEnabled()){
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 104);
            intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_trans_settings));
            requestCode = 101;
        } else {
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 100);
            requestCode = 100;
        }
        startActivityForResult(intent, requestCode);
    }
}
