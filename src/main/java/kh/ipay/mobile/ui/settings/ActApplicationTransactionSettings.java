/*
 * Hosts one of two preference screens in the content container, chosen by the intent's "type"
 * extra. The value "transaction" loads TransactionSettingsFragment and "application" loads
 * ApplicationSettingsFragment, each with its own action bar title and a back icon.
 */
package kh.ipay.mobile.ui.settings;

import preferences.ApplicationSettingsFragment;
import preferences.TransactionSettingsFragment;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class  ActApplicationTransactionSettings extends ActCommon {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_apllication_transaction_settings);
        PreferenceFragment fragment;
        FragmentTransaction transaction;

        // The type extra must be present, since equals would throw on a null from getStringExtra.
        // Any value other than the two handled leaves the container empty and the action bar
        // unset.
        if (getIntent().getStringExtra("type").equals("transaction")) {
            setupActionBar(getResources().getString(R.string.transaction_setting), R.drawable.back, true, 0, false);
            transaction = getFragmentManager().beginTransaction();
            fragment = new TransactionSettingsFragment();
            transaction.replace(R.id.content, fragment).commit();
        } else if (getIntent().getStringExtra("type").equals("application")) {
            setupActionBar(getResources().getString(R.string.application_settings), R.drawable.back, true, 0, false);
            transaction = getFragmentManager().beginTransaction();
            fragment = new ApplicationSettingsFragment();
            transaction.replace(R.id.content, fragment).commit();
        }

    }

    /**
     * Either action bar icon closes the screen, and the click is always reported as handled.
     */
    public boolean actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
            case R.id.ivActionBarRight:
                finish();
                break;
        }
        return true;
    }
}
