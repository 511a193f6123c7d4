/*
 * Turns touch positions into a value and draws the bar from two pieces of state: the current value
 * and whether a drag is in progress. onTouchEvent maps each x to a value through valueAt and hands
 * it to moveTo, which stores it, tells the listener and asks for a redraw; the gesture ends in
 * release. onDraw reads the same state through xOf, so touch handling and drawing share the
 * helpers left, right and trackY and agree on where the track lies. A listener is optional, and
 * every callback is skipped while none is set.
 */
package kh.ipay.mobile.ui.customui.BubbleSeekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * Horizontal seek bar for a decimal value, with a bubble above the thumb that shows the value
 * while it is dragged. The range comes from the layout's android:min and android:max (1 to 10 by
 * default) and the start value from android:progress. On release the value snaps to the nearest
 * half step, e.g. 2.3 becomes 2.5, and the listener hears onProgressActionUp and then
 * onProgressFinally with the snapped value.
 */
public class BubbleSeekBar extends View {

    /**
     * Namespace that min, max and progress are read from, so the plain layout attributes configure
     * this view without a styleable of its own.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Grid that release snaps to: a value is divided by it, rounded to a whole number and
     * multiplied back.
     */
    private static final float STEP = 0.5f;

    /** Told about every value change, the release, and the final (snapped) value. */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void onProgressActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void onProgressFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubble = new RectF();
    private final float density;
    /**
     * Held as floats but read from the layout as whole numbers; the constructor keeps max above
     * min, which xOf and valueAt divide by.
     */
    private float min = 1f;
    private float max = 10f;
    private float progress = 1f;
    private boolean dragging;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            min = attrs.getAttributeIntValue(ANDROID_NS, "min", (int) min);
            max = attrs.getAttributeIntValue(ANDROID_NS, "max", (int) max);
            // The default is min as already read from the layout, so a layout with min 3 and no
            // progress starts at 3.
            progress = attrs.getAttributeIntValue(ANDROID_NS, "progress", (int) min);
        }
        // Forces a non-empty range: min 5 with max 3 becomes min 5 with max 6, so max - min is
        // never zero or negative.
        if (max <= min) {
            max = min + 1;
        }
        // Pulls a layout progress outside the range back in; 12 with the default range of 1 to 10
        // becomes 10.
        progress = clamp(progress);
        trackPaint.setColor(Color.rgb(0xCF, 0xD8, 0xDC));
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        // Rounds to the nearest whole number, so 2.5 gives 3 and 2.4 gives 2.
        return Math.round(progress);
    }

    public float getProgressFloat() {
        return progress;
    }

    /**
     * Widened from the float, so it has only float precision.
     */
    public double getProgressDouble() {
        return progress;
    }

    /** The value with the given number of decimals, e.g. formatFloat(2.5f, 1) gives "2.5". */
    public String formatFloat(float value, int decimals) {
        // Locale.ENGLISH keeps the dot as the decimal separator whatever the device language is.
        return String.format(Locale.ENGLISH, "%." + decimals + "f", value);
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private float thumbRadius() {
        return 8 * density;
    }

    /**
     * The track ends are inset by the thumb's full diameter, so the enlarged thumb and the bubble
     * above it stay inside the view at either end.
     */
    private float left() {
        return getPaddingLeft() + thumbRadius() * 2;
    }

    private float right() {
        return getWidth() - getPaddingRight() - thumbRadius() * 2;
    }

    private float trackY() {
        return getHeight() - getPaddingBottom() - thumbRadius() * 2;
    }

    /**
     * Linear map from value to x: with a range of 1 to 10 and a 900 px track, 5.5 sits 450 px from
     * left().
     */
    private float xOf(float value) {
        return left() + (right() - left()) * (value - min) / (max - min);
    }

    /**
     * Inverse of xOf, clamped so that touches beyond the track ends give min or max.
     */
    private float valueAt(float x) {
        float width = right() - left();
        // Before layout, or when padding leaves no track, the current value is kept.
        if (width <= 0) {
            return progress;
        }
        // With a range of 1 to 10, a 900 px track and a touch 233 px from left(), this gives 3.33,
        // which the rounding below turns into 3.3.
        float value = min + (max - min) * (x - left()) / width;
        // Values move in tenths while dragging.
        return clamp(Math.round(value * 10f) / 10f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 56 dp leaves room for the track, the thumb and the bubble above it; resolveSize lets an
        // exact or at-most size from the parent win over these wishes.
        int wanted = (int) (56 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = trackY();
        float thumbX = xOf(progress);
        canvas.drawLine(left(), y, right(), y, trackPaint);
        // Drawn over the grey track from the left end to the thumb, so the filled part shows the
        // value.
        canvas.drawLine(left(), y, thumbX, y, progressPaint);
        canvas.drawCircle(thumbX, y, dragging ? thumbRadius() * 1.3f : thumbRadius(), progressPaint);
        if (dragging) {
            String text = formatFloat(progress, 1);
            // The bubble is at least 28 dp wide and grows with its text, leaving 6 dp beyond the
            // text on each side.
            float halfWidth = Math.max(textPaint.measureText(text) / 2 + 6 * density, 14 * density);
            // Its bottom sits one thumb diameter above the track, and it is 24 dp tall.
            float bottom = y - thumbRadius() * 2;
            bubble.set(thumbX - halfWidth, bottom - 24 * density, thumbX + halfWidth, bottom);
            canvas.drawRoundRect(bubble, 6 * density, 6 * density, progressPaint);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Ascent is negative, so subtracting half of ascent plus descent from the centre puts
            // the middle of the text on the middle of the bubble.
            canvas.drawText(text, thumbX, bubble.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once the finger moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                // A touch anywhere on the bar jumps the value there, not only a touch on the
                // thumb.
                moveTo(valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(valueAt(event.getX()));
                return true;
            // The lift point counts as one last move before the value is snapped.
            case MotionEvent.ACTION_UP:
                moveTo(valueAt(event.getX()));
                release();
                return true;
            // A cancelled gesture keeps the last dragged value, still snaps it, and calls both
            // release callbacks just as a lift does.
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float value) {
        // The listener hears only real changes, but the redraw runs every time, so a touch on the
        // current value still shows the bubble.
        if (value != progress) {
            progress = value;
            if (listener != null) {
                listener.onProgressChanged(this, getProgress(), progress, true);
            }
        }
        invalidate();
    }

    private void release() {
        dragging = false;
        // For 2.3, 2.3 / 0.5 is 4.6, which rounds to 5, so the value becomes 2.5.
        progress = clamp(Math.round(progress / STEP) * STEP);
        invalidate();
        // The snap itself never reaches onProgressChanged; listeners learn the snapped value only
        // from these two calls, which run even when the value did not move.
        if (listener != null) {
            listener.onProgressActionUp(this, getProgress(), progress);
            listener.onProgressFinally(this, getProgress(), progress, true);
        }
    }
}
