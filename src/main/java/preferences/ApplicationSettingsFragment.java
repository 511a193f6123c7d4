package preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;

/**
 * Application settings: how the app is unlocked when it is opened again, with the PIN and/or a
 * fingerprint. The fingerprint row is off and disabled on devices without an enrolled finger.
 */
public class ApplicationSettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IPayApplication app = (IPayApplication) getActivity().getApplication();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        SecuritySwitches.add(screen, R.string.pin_login, app.getSettings().isPinEnabled(), new SecuritySwitches.Flag() {
            @Override
            public void set(boolean on) {
                app.getSettings().setPinEnabled(on);
            }
        });
        boolean fingerprintUsable = SecuritySwitches.fingerprintUsable(getActivity());
        SwitchPreference fingerprint = SecuritySwitches.add(screen, R.string.fingerprint_login,
                fingerprintUsable && app.getSettings().isFingerprintEnabled(), new SecuritySwitches.Flag() {
                    @Override
                    public void set(boolean on) {
                        app.getSettings().setFingerprintEnabled(on);
                    }
                });
        fingerprint.setEnabled(fingerprintUsable);
        setPreferenceScreen(screen);
    }
}
