package callback;

/**
 * Told when a background step (such as ActCommon.registerDevice) has finished, so the caller can go on.
 */
public interface ActionCallback {
    void onComplete();
}
