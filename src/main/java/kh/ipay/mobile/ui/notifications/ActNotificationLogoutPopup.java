package kh.ipay.mobile.ui.notifications;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import device.DeviceInfo;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;
import shared.SessionState;

/**
 * Shown when the server reports (by push) that this device was logged out, e.g. because the
 * account signed in elsewhere. The server session is already gone, so closing the notice only
 * clears the local login and returns to the main screen.
 */
public class ActNotificationLogoutPopup extends ActCommon {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logout_confirm_dialog);
        setFinishOnTouchOutside(false);

        TextView title = (TextView) findViewById(R.id.tvTitle);
        TextView message = (TextView) findViewById(R.id.tvmessage);
        Button okButton = (Button) findViewById(R.id.btnOk);
        Button cancelButton = (Button) findViewById(R.id.btnCancel);

        title.setText(getString(R.string.logout));
        message.setText(getString(R.string.device_logged_out));
        okButton.setText(getString(R.string.ok));
        cancelButton.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endLocalSession();
            }
        });
    }

    private void endLocalSession() {
        app.getSettings().setSessionState(SessionState.Inactive.name());
        if (DeviceInfo.getAccount(getApplicationContext()) != null) {
            app.getAccountManager(getApplicationContext()).removeAccount(DeviceInfo.getAccount(getApplicationContext()), null, null);
        }
        app.getSettings().clearLoginData();
        openMainScreen();
    }

    @Override
    public void onBackPressed() {
        // The notice cannot be skipped: leaving it ends the local session too.
        endLocalSession();
    }
}
