/*
 * Draws a faint full ring and, while spinning, a 90-degree arc on top of it. The arc's position
 * advances by elapsed time rather than by frame, so its speed holds when frames come late. Each
 * onDraw moves the angle by the time since lastFrame and schedules the next frame while the view
 * is visible. spin, stopSpinning and onVisibilityChanged set the flag or reset lastFrame, then ask
 * for a redraw to start or end that loop.
 */
package kh.ipay.mobile.ui.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Busy indicator: a faint ring with an arc running round it while {@link #spin()} is in effect.
 * ActCommon.showProgress starts and stops it together with its overlay.
 */
public class ProgressWheel extends View {

    /** Degrees the arc travels per second. */
    private static final float SPEED = 270f;
    /**
     * Sweep of the moving arc, in degrees.
     */
    private static final float ARC_LENGTH = 90f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private boolean spinning;
    private float angle;
    private long lastFrame;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(Color.argb(0x33, 0, 0, 0));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    /** Starts the arc running. */
    public void spin() {
        if (!spinning) {
            spinning = true;
            // Resets the clock so the first frame does not add the time spent stopped.
            lastFrame = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    /** Stops the arc where it is. */
    public void stopSpinning() {
        spinning = false;
        // Redraws once without the arc; angle is kept, so a later spin resumes from the same
        // place.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (48 * getResources().getDisplayMetrics().density);
        // Using the smaller of the two sizes for both sides keeps the view square, so the ring is
        // a circle.
        int size = Math.min(resolveSize(fallback, widthMeasureSpec), resolveSize(fallback, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A stroke is centred on its path, so half its width is inset on each side to keep it from
        // being clipped at the edges.
        float inset = barPaint.getStrokeWidth() / 2;
        circle.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                w - getPaddingRight() - inset, h - getPaddingBottom() - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(circle, 0, 360, false, rimPaint);
        if (!spinning) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // A 16 ms frame adds 270 * 16 / 1000 = 4.32 degrees; the modulo keeps the angle below 360.
        angle = (angle + SPEED * (now - lastFrame) / 1000f) % 360f;
        lastFrame = now;
        // Canvas angle 0 points right, so the -90 makes angle 0 start the arc at the top.
        canvas.drawArc(circle, angle - 90f, ARC_LENGTH, false, barPaint);
        // While the view is hidden the redraw loop stops, and onVisibilityChanged starts it again.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && spinning) {
            // Resets the clock so the time spent hidden does not make the arc jump.
            lastFrame = SystemClock.uptimeMillis();
            invalidate();
        }
    }
}
