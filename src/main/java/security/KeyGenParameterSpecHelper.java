package security;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;

import androidx.annotation.RequiresApi;

/**
 * Holds the key-spec call that exists only from Android N (API 24), so that callers reach it only after
 * their own version check.
 */
@RequiresApi(Build.VERSION_CODES.N)
public final class KeyGenParameterSpecHelper {

    private KeyGenParameterSpecHelper() {
    }

    /** Whether enrolling a new fingerprint makes the key unusable. */
    public static void setInvalidatedByBiometricEnrollment(KeyGenParameterSpec.Builder builder, boolean invalidate) {
        builder.setInvalidatedByBiometricEnrollment(invalidate);
    }
}
