package upload;

/**
 * Result of an {@link ImageUploadTask}, delivered on the main thread.
 */
public interface UploadCallback {
    /**
     * @param result the URL under which the uploaded image can be loaded
     */
    void onSuccess(Object result);

    void onError(Exception e);
}
