package preferences;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

/**
 * Builds the on/off rows of the settings screens. Each row shows a stored flag and writes the
 * new value straight back through its setter; nothing is kept in the framework's own
 * preference file.
 */
class SecuritySwitches {

    interface Flag {
        void set(boolean on);
    }

    private SecuritySwitches() {
    }

    static SwitchPreference add(PreferenceScreen screen, int title, boolean checked, final Flag flag) {
        SwitchPreference preference = new SwitchPreference(screen.getContext());
        preference.setPersistent(false);
        preference.setTitle(title);
        preference.setChecked(checked);
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                flag.set((Boolean) newValue);
                return true;
            }
        });
        screen.addPreference(preference);
        return preference;
    }

    /** Whether this device can read a fingerprint that its owner has enrolled. */
    static boolean fingerprintUsable(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
