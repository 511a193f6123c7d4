/*
 * A View that fits a bitmap into its padded area through imageMatrix, dims the picture outside a
 * rectangular or oval crop window, and lets touches drag or resize that window. imageBounds and
 * cropWindow are both in view coordinates. resetLayout rebuilds matrix, bounds and window whenever
 * the bitmap, view size or aspect setting changes. onTouchEvent sends a press to hitTest, movement
 * to moveWindow or resizeWindow, and a release after a corner drag to zoomToWindow, which changes
 * matrix and window together. getCroppedImage maps the window back through the inverted matrix to
 * bitmap pixels.
 */
package kh.ipay.mobile.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture with a crop window over it. The window is moved by dragging inside it and
 * resized by dragging a corner; it always stays on the picture. With a fixed aspect ratio it stays
 * square. {@link #getCroppedImage(int, int)} returns the framed part of the picture.
 */
public class CropImageView extends View {

    /** When the rule-of-thirds lines are drawn inside the crop window. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /**
     * Chooses the cut-out and border drawn in onDraw, and whether getCroppedImage masks its result
     * to an oval.
     */
    public enum CropShape {
        RECTANGLE, OVAL
    }

    /** Outcome of the crop screen: the saved picture, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        public CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    /**
     * hitTest returns one of these; the four corner modes all go to resizeWindow, which reads the
     * mode to tell which corner moves.
     */
    private static final int NONE = 0, MOVE = 1, TOP_LEFT = 2, TOP_RIGHT = 3, BOTTOM_LEFT = 4, BOTTOM_RIGHT = 5;

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Maps bitmap pixels to view coordinates; zoomToWindow post-concatenates onto it, so after a
     * resize it may no longer be the fit-centre mapping.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * The whole bitmap mapped through imageMatrix, recomputed whenever the matrix changes;
     * moveWindow and resizeWindow clamp against it.
     */
    private final RectF imageBounds = new RectF();
    private final RectF cropWindow = new RectF();
    private final float density;
    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean fixAspectRatio;
    private boolean autoZoomEnabled = true;
    /**
     * Set on press and reset to NONE on release or cancel; onDraw also reads it to show ON_TOUCH
     * guidelines during a drag.
     */
    private int dragMode = NONE;
    /**
     * Previous touch point, so a MOVE drag shifts the window by the delta between events rather
     * than jumping to the finger.
     */
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // The dimmed area is punched out with CLEAR, which needs a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        dimPaint.setColor(Color.argb(0x99, 0, 0, 0));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(Color.argb(0xAA, 0xFF, 0xFF, 0xFF));
        guidePaint.setStrokeWidth(density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetLayout();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        // Goes through resetLayout so the window becomes square at once; this also drops any zoom
        // applied by zoomToWindow.
        resetLayout();
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        // Read only when a touch ends, so no redraw is needed.
        this.autoZoomEnabled = autoZoomEnabled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetLayout();
    }

    /** Fits the whole picture in the view and puts the crop window over its middle. */
    private void resetLayout() {
        // Before layout the size is 0; onSizeChanged calls this again once the size is known.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }
        RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF target = new RectF(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // CENTER scales uniformly so the whole bitmap fits, then centres it; for example a
        // 2000x1000 bitmap in an unpadded 1000x1000 view gets scale 0.5 and bounds (0, 250, 1000,
        // 750).
        imageMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        imageMatrix.mapRect(imageBounds, source);
        // With those bounds the window starts at 800x400; with a fixed aspect ratio it becomes
        // 400x400, giving (300, 300, 700, 700).
        float width = imageBounds.width() * 0.8f;
        float height = imageBounds.height() * 0.8f;
        if (fixAspectRatio) {
            width = height = Math.min(width, height);
        }
        cropWindow.set(imageBounds.centerX() - width / 2, imageBounds.centerY() - height / 2,
                imageBounds.centerX() + width / 2, imageBounds.centerY() + height / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, imageMatrix, bitmapPaint);
        // The separate layer keeps CLEAR from erasing the bitmap drawn beneath; only the dimming
        // inside the window is punched out, then the layer is composited back.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawRect(imageBounds, dimPaint);
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(cropWindow, clearPaint);
        } else {
            canvas.drawRect(cropWindow, clearPaint);
        }
        canvas.restoreToCount(save);
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(cropWindow, borderPaint);
        } else {
            canvas.drawRect(cropWindow, borderPaint);
        }
        // ON_TOUCH shows the lines only while a drag is under way.
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && dragMode != NONE)) {
            float thirdW = cropWindow.width() / 3, thirdH = cropWindow.height() / 3;
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(cropWindow.left + thirdW * i, cropWindow.top, cropWindow.left + thirdW * i, cropWindow.bottom, guidePaint);
                canvas.drawLine(cropWindow.left, cropWindow.top + thirdH * i, cropWindow.right, cropWindow.top + thirdH * i, guidePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hitTest(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                // Returning false for a press outside the window means this view receives no
                // further events of that gesture.
                return dragMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) {
                    moveWindow(x - lastX, y - lastY);
                } else if (dragMode != NONE) {
                    resizeWindow(x, y);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only corner drags can trigger the zoom; moving the window never does.
                if (dragMode != MOVE && dragMode != NONE && autoZoomEnabled) {
                    zoomToWindow();
                }
                dragMode = NONE;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int hitTest(float x, float y) {
        // Corners are tested before the interior, so a press near a corner resizes even inside the
        // window. With the 40dp minimum size the 24dp zones overlap, and the order decides: a
        // press at the centre of a 40dp window is within 20dp of all four corners and yields
        // TOP_LEFT.
        float touch = 24 * density;
        if (near(x, y, cropWindow.left, cropWindow.top, touch)) return TOP_LEFT;
        if (near(x, y, cropWindow.right, cropWindow.top, touch)) return TOP_RIGHT;
        if (near(x, y, cropWindow.left, cropWindow.bottom, touch)) return BOTTOM_LEFT;
        if (near(x, y, cropWindow.right, cropWindow.bottom, touch)) return BOTTOM_RIGHT;
        return cropWindow.contains(x, y) ? MOVE : NONE;
    }

    /**
     * The zone is a square around the point, not a circle.
     */
    private static boolean near(float x, float y, float px, float py, float distance) {
        return Math.abs(x - px) <= distance && Math.abs(y - py) <= distance;
    }

    private void moveWindow(float dx, float dy) {
        // Clamps the shift so neither edge passes the matching picture edge; a window 10 pixels
        // from the left bound asked to move -30 moves only -10.
        dx = Math.max(imageBounds.left - cropWindow.left, Math.min(imageBounds.right - cropWindow.right, dx));
        dy = Math.max(imageBounds.top - cropWindow.top, Math.min(imageBounds.bottom - cropWindow.bottom, dy));
        cropWindow.offset(dx, dy);
    }

    /** Moves the dragged corner to (x, y); the opposite corner stays where it is. */
    private void resizeWindow(float x, float y) {
        float minSize = 40 * density;
        boolean left = dragMode == TOP_LEFT || dragMode == BOTTOM_LEFT;
        boolean top = dragMode == TOP_LEFT || dragMode == TOP_RIGHT;
        float anchorX = left ? cropWindow.right : cropWindow.left;
        float anchorY = top ? cropWindow.bottom : cropWindow.top;
        float limitX = left ? imageBounds.left : imageBounds.right;
        float limitY = top ? imageBounds.top : imageBounds.bottom;
        // Size is the distance from the fixed corner to the finger, capped at the distance to the
        // picture edge and floored at minSize. A finger past the anchor gives a negative distance,
        // so the floor applies and the window never flips. Example: dragging a left corner with
        // anchor 500, limit 100 and finger at 50 gives min(400, 450) = 400.
        float width = Math.max(minSize, Math.min(Math.abs(limitX - anchorX), left ? anchorX - x : x - anchorX));
        float height = Math.max(minSize, Math.min(Math.abs(limitY - anchorY), top ? anchorY - y : y - anchorY));
        // Taking the smaller side keeps the square within both caps.
        if (fixAspectRatio) {
            width = height = Math.min(width, height);
        }
        cropWindow.set(left ? anchorX - width : anchorX, top ? anchorY - height : anchorY,
                left ? anchorX : anchorX + width, top ? anchorY : anchorY + height);
    }

    /**
     * After a resize that left the window small, zooms the picture in about the window so it fills
     * most of the view again, and keeps window and picture aligned.
     */
    private void zoomToWindow() {
        float viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        // Zooms only when the window is at most half the padded area in both directions.
        if (cropWindow.width() > viewW * 0.5f || cropWindow.height() > viewH * 0.5f) {
            return;
        }
        // Makes the window's tighter side fill 65% of the area; a 200x100 window in 1000x1000 gets
        // min(3.25, 6.5) = 3.25 and becomes 650x325.
        float zoom = Math.min(viewW * 0.65f / cropWindow.width(), viewH * 0.65f / cropWindow.height());
        float dx = getPaddingLeft() + viewW / 2 - cropWindow.centerX();
        float dy = getPaddingTop() + viewH / 2 - cropWindow.centerY();
        // Translating first brings the window centre to the view centre, and scaling about that
        // centre keeps it there; applying the same change to matrix and window keeps them aligned.
        Matrix change = new Matrix();
        change.setTranslate(dx, dy);
        change.postScale(zoom, zoom, getPaddingLeft() + viewW / 2, getPaddingTop() + viewH / 2);
        imageMatrix.postConcat(change);
        change.mapRect(cropWindow);
        // The bounds can now extend past the view; the window stays inside them because both got
        // the same transform.
        imageMatrix.mapRect(imageBounds, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    /**
     * The part of the picture inside the crop window, scaled down to fit within the requested size
     * (0 for no limit). An oval crop leaves the corners transparent.
     */
    public Bitmap getCroppedImage(int requestedWidth, int requestedHeight) {
        if (bitmap == null) {
            return null;
        }
        Matrix inverse = new Matrix();
        // The inverse takes view coordinates back to bitmap pixels.
        imageMatrix.invert(inverse);
        RectF source = new RectF(cropWindow);
        inverse.mapRect(source);
        // Rounds to whole pixels and clamps to the bitmap; an empty result returns null below.
        Rect area = new Rect(Math.max(0, Math.round(source.left)), Math.max(0, Math.round(source.top)),
                Math.min(bitmap.getWidth(), Math.round(source.right)), Math.min(bitmap.getHeight(), Math.round(source.bottom)));
        if (area.width() <= 0 || area.height() <= 0) {
            return null;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
        // Only shrinks, keeping the aspect ratio, and only when both limits are positive; 1200x800
        // with a 600x600 limit scales by 0.5 to 600x400.
        if (requestedWidth > 0 && requestedHeight > 0
                && (cropped.getWidth() > requestedWidth || cropped.getHeight() > requestedHeight)) {
            float scale = Math.min((float) requestedWidth / cropped.getWidth(), (float) requestedHeight / cropped.getHeight());
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        if (cropShape == CropShape.OVAL) {
            // ARGB_8888 gives an alpha channel, so pixels outside the clip path stay transparent.
            Bitmap oval = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(oval);
            Path path = new Path();
            path.addOval(new RectF(0, 0, cropped.getWidth(), cropped.getHeight()), Path.Direction.CW);
            canvas.clipPath(path);
            canvas.drawBitmap(cropped, 0, 0, bitmapPaint);
            cropped = oval;
        }
        return cropped;
    }
}
