/*
 * Builds its layout in code when the view is created, then starts a fingerprint scan on every
 * resume and cancels it on every pause, so the sensor is only held while the dialog is on screen.
 * The sensor callbacks update the status line and end the dialog through sendResult. The
 * resultSent flag is shared by all paths (the scan callbacks, the Cancel button and the no-sensor
 * check) so that whichever comes first decides the result and later ones do nothing.
 */
package fingerprint;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kh.ipay.mobile.R;

/**
 * Asks for a fingerprint to authorise one action. The caller sets the callback and the
 * CryptoObject whose key the scan unlocks, and may pass arguments: "pin_title" (the title), and
 * the payment details "FromAccName", "FromAccountNo", "To", "BenfBank", "BenfAcc", "BenfName",
 * "UtilityProvider", "UtilityLabelText", "UtilityAccNo" and "amount", shown as a summary.
 * The callback gets exactly one result: success, failure (the sensor gave up, e.g. after too
 * many attempts) or cancel (the Cancel button).
 */
public class FingerprintDialog extends DialogFragment {

    /**
     * Order of the summary lines. "UtilityLabelText" is left out on purpose: it is not a line of
     * its own but the prefix of the "UtilityAccNo" line.
     */
    private static final String[] SUMMARY_KEYS = {"FromAccName", "FromAccountNo", "To", "BenfBank",
            "BenfAcc", "BenfName", "UtilityProvider", "UtilityAccNo", "amount"};

    /**
     * May stay null; the dialog still closes, it just reports to no one.
     */
    private FingerprintCallback callback;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Non-null only while a scan is running; startListening and stopListening use it as the "scan
     * active" flag.
     */
    private CancellationSignal cancellationSignal;
    private TextView statusText;
    /**
     * Set once and never cleared, so a dialog that has answered never scans again, even if it
     * resumes.
     */
    private boolean resultSent;

    public void setCallback(FingerprintCallback callback) {
        this.callback = callback;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the Cancel button or a scan result closes the dialog.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Without arguments every lookup below reads an empty bundle, which gives the default
        // title and no summary.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int padding = dp(context, 20);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleText = new TextView(context);
        CharSequence title = args.getCharSequence("pin_title");
        titleText.setText(title != null ? title : getString(R.string.finger_payment_title));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        layout.addView(titleText);

        String summary = buildSummary(args);
        if (!summary.isEmpty()) {
            TextView summaryText = new TextView(context);
            summaryText.setText(summary);
            summaryText.setPadding(0, dp(context, 12), 0, 0);
            layout.addView(summaryText);
        }

        statusText = new TextView(context);
        statusText.setText(R.string.fingerprint_hint);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, padding, 0, padding);
        layout.addView(statusText);

        Button cancelButton = new Button(context);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopListening();
                sendResult(false, true);
            }
        });
        // Gravity END is set after addView, on the same LayoutParams object the button now holds,
        // so it aligns the button to the end.
        layout.addView(cancelButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        ((LinearLayout.LayoutParams) cancelButton.getLayoutParams()).gravity = Gravity.END;
        return layout;
    }

    /**
     * Joins the non-empty values of SUMMARY_KEYS with line breaks. For example, UtilityProvider
     * "EDC", UtilityLabelText "Meter" and UtilityAccNo "123" give "EDC\nMeter: 123". Amounts are
     * shown exactly as passed, with no formatting.
     */
    private String buildSummary(Bundle args) {
        StringBuilder summary = new StringBuilder();
        for (String key : SUMMARY_KEYS) {
            String value = args.getString(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            if (summary.length() > 0) {
                summary.append('\n');
            }
            if ("UtilityAccNo".equals(key) && !TextUtils.isEmpty(args.getString("UtilityLabelText"))) {
                summary.append(args.getString("UtilityLabelText")).append(": ");
            }
            summary.append(value);
        }
        return summary.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    private void startListening() {
        // The signal check stops a second authenticate call when onResume runs while a scan is
        // still open.
        if (resultSent || cancellationSignal != null) {
            return;
        }
        FingerprintManager manager = getActivity().getSystemService(FingerprintManager.class);
        // Without a sensor or an enrolled finger, the dialog reports failure straight away, not
        // cancel, and closes during its first resume.
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            sendResult(false, false);
            return;
        }
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // Cleared so that the onPause that follows the dismiss has no scan to cancel.
                cancellationSignal = null;
                sendResult(true, false);
            }

            @Override
            public void onAuthenticationFailed() {
                // One unknown finger: the sensor keeps listening for another try.
                if (statusText != null) {
                    statusText.setText(R.string.fingerprint_not_recognized);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                if (statusText != null) {
                    statusText.setText(helpString);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The scan is over whatever the error, so the next resume may start a fresh one if
                // no result was sent.
                cancellationSignal = null;
                // Our own cancel (onPause or the Cancel button) is not a failure.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    return;
                }
                if (statusText != null) {
                    statusText.setText(errString);
                }
                sendResult(false, false);
            }
        }, null);
    }

    /**
     * Clears the field before calling cancel, so by the time the sensor reports
     * FINGERPRINT_ERROR_CANCELED the dialog already counts as not scanning. The cancel error
     * itself sends no result.
     */
    private void stopListening() {
        if (cancellationSignal != null) {
            CancellationSignal signal = cancellationSignal;
            cancellationSignal = null;
            signal.cancel();
        }
    }

    /**
     * Marks the result as sent before dismissing, so a callback or click that arrives during the
     * dismiss returns early. The dialog is closed before the caller hears the result.
     */
    private void sendResult(boolean authenticated, boolean cancelled) {
        if (resultSent) {
            return;
        }
        resultSent = true;
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onFingerprintResult(authenticated, cancelled);
        }
    }

    /**
     * Converts dp to pixels for the current screen; for example, 20 dp at density 2.0 gives 40 px.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
