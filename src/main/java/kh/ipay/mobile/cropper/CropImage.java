package kh.ipay.mobile.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Entry point of the image cropper: {@link #activity()} builds the request that opens
 * {@link CropImageActivity}, which lets the user pick a picture, frame it and save the crop. The
 * result arrives in onActivityResult under {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE}: RESULT_OK
 * with the cropped file, {@link #CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE} on failure, or
 * RESULT_CANCELED. Read it with {@link #getActivityResult(Intent)}.
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_TITLE = "kh.ipay.mobile.cropper.TITLE";
    static final String EXTRA_GUIDELINES = "kh.ipay.mobile.cropper.GUIDELINES";
    static final String EXTRA_CROP_SHAPE = "kh.ipay.mobile.cropper.CROP_SHAPE";
    static final String EXTRA_FIX_ASPECT_RATIO = "kh.ipay.mobile.cropper.FIX_ASPECT_RATIO";
    static final String EXTRA_AUTO_ZOOM = "kh.ipay.mobile.cropper.AUTO_ZOOM";
    static final String EXTRA_CROP_BUTTON_TITLE = "kh.ipay.mobile.cropper.CROP_BUTTON_TITLE";
    static final String EXTRA_CROP_BUTTON_ICON = "kh.ipay.mobile.cropper.CROP_BUTTON_ICON";
    static final String EXTRA_REQUESTED_WIDTH = "kh.ipay.mobile.cropper.REQUESTED_WIDTH";
    static final String EXTRA_REQUESTED_HEIGHT = "kh.ipay.mobile.cropper.REQUESTED_HEIGHT";
    static final String EXTRA_RESULT_URI = "kh.ipay.mobile.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "kh.ipay.mobile.cropper.RESULT_ERROR";

    private CropImage() {
    }

    /** Starts building a crop request; the user picks the picture in the crop screen. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /**
     * The result carried by the crop screen's reply, or null when there is none (e.g. the user
     * backed out before picking a picture).
     */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR);
        return new CropImageView.CropResult(uri, error);
    }

    /** Options of one crop request; each setter returns the builder. */
    public static final class ActivityBuilder {

        private final Intent extras = new Intent();

        private ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            extras.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        /** Title of the crop screen. */
        public ActivityBuilder setActivityTitle(CharSequence title) {
            extras.putExtra(EXTRA_TITLE, title);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            extras.putExtra(EXTRA_CROP_SHAPE, cropShape.name());
            return this;
        }

        /** Keeps the crop window square while it is resized. */
        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            extras.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        /** Zooms the picture in when the crop window is made small, so it keeps filling the view. */
        public ActivityBuilder setAutoZoomEnabled(boolean autoZoomEnabled) {
            extras.putExtra(EXTRA_AUTO_ZOOM, autoZoomEnabled);
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            extras.putExtra(EXTRA_CROP_BUTTON_TITLE, title);
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonIcon(int drawableRes) {
            extras.putExtra(EXTRA_CROP_BUTTON_ICON, drawableRes);
            return this;
        }

        /** The crop is scaled down, keeping its proportions, to fit inside this size. */
        public ActivityBuilder setRequestedSize(int width, int height) {
            extras.putExtra(EXTRA_REQUESTED_WIDTH, width);
            extras.putExtra(EXTRA_REQUESTED_HEIGHT, height);
            return this;
        }

        /** Opens the crop screen for a result under {@link #CROP_IMAGE_ACTIVITY_REQUEST_CODE}. */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtras(extras);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
