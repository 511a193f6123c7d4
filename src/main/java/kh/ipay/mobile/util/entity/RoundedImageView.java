/*
 * Clips the image's drawing to a path made from the padded view bounds: a rounded rectangle when a
 * radius was read from the layout, otherwise an oval. The constructor resolves the radius once,
 * onSizeChanged rebuilds the path for each new size, and onDraw wraps the normal image drawing in
 * that clip.
 */
package kh.ipay.mobile.util.entity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose picture is clipped to rounded corners. The corner radius comes from the
 * layout's android:radius; without it the picture is clipped to a circle (an oval for a
 * non-square view), as used for profile and logo pictures.
 */
public class RoundedImageView extends AppCompatImageView {

    /**
     * The radius is read from the standard android namespace, so android:radius works in a layout
     * without a custom styleable.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    /** Corner radius in pixels, or a negative value for a full circle/oval. */
    private float cornerRadius = -1f;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            String radius = attrs.getAttributeValue(ANDROID_NS, "radius");
            if (radius != null) {
                // A reference such as a dimen resource gives a non-zero resource id and is
                // resolved through resources; a literal such as "8dp" gives id 0 and is parsed as
                // text.
                int resId = attrs.getAttributeResourceValue(ANDROID_NS, "radius", 0);
                cornerRadius = resId != 0
                        ? context.getResources().getDimension(resId)
                        : parseDimension(context, radius);
            }
        }
    }

    /**
     * Turns a literal dimension into pixels. With density 2, "8dp" and "8dip" give 16, while "8px"
     * and a bare "8" give 8. Any other suffix, such as "8sp", fails to parse and gives -1, which
     * falls back to the oval.
     */
    private static float parseDimension(Context context, String value) {
        float density = context.getResources().getDisplayMetrics().density;
        try {
            if (value.endsWith("dip")) {
                return Float.parseFloat(value.substring(0, value.length() - 3)) * density;
            } else if (value.endsWith("dp")) {
                return Float.parseFloat(value.substring(0, value.length() - 2)) * density;
            } else if (value.endsWith("px")) {
                return Float.parseFloat(value.substring(0, value.length() - 2));
            }
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bounds leave out padding, so the clip follows the area where the image is drawn, not
        // the whole view.
        bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        // Without the reset, each resize would add another outline to the path.
        clipPath.reset();
        if (cornerRadius < 0) {
            clipPath.addOval(bounds, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before the first size change the path is empty, and clipping to it would leave nothing
        // visible, so the image is drawn unclipped.
        if (clipPath.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        // Saving and then restoring limits the clip to this image drawing, so later drawing on the
        // same canvas is not clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
