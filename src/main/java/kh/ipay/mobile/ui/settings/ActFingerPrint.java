package kh.ipay.mobile.ui.settings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fingerprint.FingerprintCallback;
import fingerprint.FingerprintDialog;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;
import shared.SessionState;

/**
 * Unlock screen for users who chose fingerprint instead of a PIN (the fingerprint twin of ActPin
 * type 905). It asks for a fingerprint as soon as it is shown; an accepted finger makes the
 * session active again and returns RESULT_OK. A refused or cancelled scan leaves the screen with
 * a retry button. With the "hide_back" extra, Back sends the app to the background instead of
 * skipping the lock.
 */
public class ActFingerPrint extends ActCommon implements FingerprintCallback {

    private TextView statusText;
    private Button retryButton;
    private boolean asking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ipay_logo);
        layout.addView(logo);

        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, padding, 0, padding);
        statusText.setText(R.string.fingerprint_hint);
        layout.addView(statusText);

        retryButton = new Button(this);
        retryButton.setText(R.string.retry);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForFingerprint();
            }
        });
        layout.addView(retryButton);

        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!asking && retryButton.getVisibility() != View.VISIBLE) {
            askForFingerprint();
        }
    }

    private void askForFingerprint() {
        asking = true;
        retryButton.setVisibility(View.GONE);
        statusText.setText(R.string.fingerprint_hint);
        Bundle args = new Bundle();
        args.putCharSequence("pin_title", getString(R.string.sign_in));
        FingerprintDialog dialog = new FingerprintDialog();
        dialog.setArguments(args);
        dialog.setCallback(this);
        dialog.show(getFragmentManager(), "fingerprint");
    }

    @Override
    public void onFingerprintResult(boolean authenticated, boolean cancelled) {
        asking = false;
        if (authenticated) {
            app.getPreferences().setSessionState(SessionState.Active.name());
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (!cancelled) {
            statusText.setText(R.string.fingerprint_not_recognized);
        }
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("hide_back", false)) {
            moveTaskToBack(true);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
