package fingerprint;

/**
 * Result of a {@link FingerprintDialog}.
 */
public interface FingerprintCallback {
    /**
     * @param authenticated true when an enrolled finger was accepted
     * @param cancelled     true when the user closed the dialog without a result
     */
    void onFingerprintResult(boolean authenticated, boolean cancelled);
}
