package shared;

import com.google.android.play.core.integrity.IntegrityTokenResponse;

/**
 * Result of ActCommon.verifyPlayIntegrity: the Play Integrity token, or the message of the failure.
 */
public interface IntegrityCallback {
    void onSuccess(IntegrityTokenResponse response);

    void onError(String message);
}
