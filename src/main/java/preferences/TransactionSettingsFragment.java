/*
 * Builds the transaction confirmation screen in code from two switches made by SecuritySwitches.
 * Each switch starts from a flag in the application settings and writes the new value back as soon
 * as it is toggled.
 */
package preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;

/**
 * Transaction settings: how payments and protected settings are confirmed, with the PIN and/or a
 * fingerprint. The fingerprint row is off and disabled on devices without an enrolled finger.
 */
public class TransactionSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IPayApplication app = (IPayApplication) getActivity().getApplication();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        SecuritySwitches.add(screen, R.string.pin_for_transactions, app.getSettings().isPinAuthEnabled(), new SecuritySwitches.Flag() {
            @Override
            public void set(boolean on) {
                app.getSettings().setPinAuthEnabled(on);
            }
        });
        // The fingerprint switch is shown on only when the device can use a fingerprint and the
        // stored flag is on. A stored true on a device without one is left as it is and simply
        // shown off.
        boolean fingerprintUsable = SecuritySwitches.fingerprintUsable(getActivity());
        SwitchPreference fingerprint = SecuritySwitches.add(screen, R.string.fingerprint_for_transactions,
                fingerprintUsable && app.getSettings().isFingerprintAuthEnabled(), new SecuritySwitches.Flag() {
                    @Override
                    public void set(boolean on) {
                        app.getSettings().setFingerprintAuthEnabled(on);
                    }
                });
        // A disabled switch cannot be toggled, so the stored fingerprint flag cannot change on
        // such a device.
        fingerprint.setEnabled(fingerprintUsable);
        setPreferenceScreen(screen);
    }
}
