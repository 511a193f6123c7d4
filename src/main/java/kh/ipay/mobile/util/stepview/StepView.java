package kh.ipay.mobile.util.stepview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of numbered circles joined by lines, one per step of a multi-step form, with the steps up
 * to the current one highlighted. Step labels come from the layout's android:entries (a string
 * array), which also fixes the number of steps; without it the view shows two steps, or as many as
 * the highest step set. Steps count from zero.
 */
public class StepView extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int DEFAULT_STEP_COUNT = 2;

    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private CharSequence[] labels;
    private int stepCount = DEFAULT_STEP_COUNT;
    private int currentStep;
    /** 0 to 1: how far the line into the current step is drawn in the done colour. */
    private float lineFraction = 1f;
    private ValueAnimator animator;

    public StepView(Context context) {
        this(context, null);
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        if (attrs != null) {
            int entries = attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
            if (entries != 0) {
                labels = getResources().getTextArray(entries);
                stepCount = Math.max(1, labels.length);
            }
        }
        donePaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        donePaint.setStrokeWidth(2 * density);
        todoPaint.setColor(Color.rgb(0xCF, 0xD8, 0xDC));
        todoPaint.setStrokeWidth(2 * density);
        numberPaint.setColor(Color.WHITE);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        numberPaint.setTextSize(12 * density);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(12 * density);
    }

    /**
     * Highlights the steps up to and including the given one.
     *
     * @param animate draw the joining line into the new step growing rather than at once
     */
    public void setStep(int step, boolean animate) {
        if (step < 0) {
            step = 0;
        }
        if (labels == null && step >= stepCount) {
            stepCount = step + 1;
        }
        currentStep = Math.min(step, stepCount - 1);
        if (animator != null) {
            animator.cancel();
        }
        if (animate) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    lineFraction = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            lineFraction = 1f;
        }
        invalidate();
    }

    private float radius() {
        return 12 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (radius() * 2 + (labels != null ? 24 * density : 8 * density))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float centerX(int step) {
        float left = getPaddingLeft() + radius();
        float right = getWidth() - getPaddingRight() - radius();
        if (stepCount == 1) {
            return (left + right) / 2;
        }
        return left + (right - left) * step / (stepCount - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + radius() + 4 * density;
        for (int i = 1; i < stepCount; i++) {
            float from = centerX(i - 1) + radius();
            float to = centerX(i) - radius();
            canvas.drawLine(from, cy, to, cy, todoPaint);
            if (i < currentStep) {
                canvas.drawLine(from, cy, to, cy, donePaint);
            } else if (i == currentStep) {
                canvas.drawLine(from, cy, from + (to - from) * lineFraction, cy, donePaint);
            }
        }
        Paint.FontMetrics metrics = numberPaint.getFontMetrics();
        for (int i = 0; i < stepCount; i++) {
            float cx = centerX(i);
            canvas.drawCircle(cx, cy, radius(), i <= currentStep ? donePaint : todoPaint);
            canvas.drawText(String.valueOf(i + 1), cx, cy - (metrics.ascent + metrics.descent) / 2, numberPaint);
            if (labels != null && labels[i] != null) {
                canvas.drawText(labels[i].toString(), cx, cy + radius() + 16 * density, labelPaint);
            }
        }
    }
}
