/*
 * Paints the area uncovered behind a horizontally swiped RecyclerView row on a given canvas: the
 * canvas is clipped to the uncovered strip, then an optional background colour, icon and text
 * label are drawn on the side being revealed. A negative swipe distance reveals the right side and
 * a positive one the left. Style values are stored per side through setters, usually via the
 * chained Builder, and draw then uses the canvas, row and distance passed at construction.
 */
package app.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

public class SwipeDecoration {

    private Canvas canvas;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder viewHolder;
    private boolean enabled;
    /**
     * Signed horizontal offset of the row in pixels; its sign picks which side draw paints, and
     * zero paints nothing.
     */
    private float swipeDistance;
    private float offsetY;
    /**
     * Only the value 1 is handled in draw; any other value draws nothing.
     */
    private int swipeDirection;
    /**
     * Gap in pixels used around the icon and text, and the swipe distance each must exceed before
     * it appears; set to 16dp in the constructor.
     */
    private int iconPadding;
    private String rightText;
    /**
     * Label sizes are read in the unit stored next to them, 14sp by default, and converted to
     * pixels when drawing.
     */
    private float rightTextSize = 14;
    private int rightTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private int rightTextColor = Color.DKGRAY;
    private Typeface rightTypeface = Typeface.SANS_SERIF;
    private String leftText;
    private float leftTextSize = 14;
    private int leftTextSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private int leftTextColor = Color.DKGRAY;
    private Typeface leftTypeface = Typeface.SANS_SERIF;
    /**
     * Transparent skips painting a background for that side.
     */
    private int rightBackgroundColor = Color.TRANSPARENT;
    private int leftBackgroundColor = Color.TRANSPARENT;
    /**
     * Drawable resource ids; 0 means no icon is drawn.
     */
    private int rightIconRes = 0;
    private int leftIconRes = 0;
    /**
     * When null the icon keeps its own colours; otherwise it is tinted with SRC_IN.
     */
    private Integer rightIconTint = null;
    private Integer leftIconTint = null;

    private SwipeDecoration() {

    }

    public SwipeDecoration(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                           float swipeDistance, float offsetY, int swipeDirection, boolean enabled) {
        this();
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.swipeDistance = swipeDistance;
        this.offsetY = offsetY;
        this.swipeDirection = swipeDirection;
        this.enabled = enabled;

        // applyDimension scales 16dp by the display density, for example to 32.0 at density 2, and
        // the cast drops any fraction.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, recyclerView.getContext()
                .getResources().getDisplayMetrics());
        iconPadding = px;
    }

    /**
     * Every shape is created on each call from the stored fields and the row's current bounds, so
     * changes made through setters show on the next call.
     */
    public void draw() {
        try {

            switch (swipeDirection) {

                // only drawn while swiping
                case 1:

                    // Row moved left: the strip from the row's right edge plus the negative
                    // distance up to that edge is uncovered, e.g. right 1080 and distance -200
                    // give 880 to 1080.
                    if (swipeDistance < 0) {
                        int rightBoundsOffset = 0;

                        // Clipping keeps the background, icon and text inside the uncovered strip
                        // even when they are wider than it.
                        canvas.clipRect(viewHolder.itemView.getRight() + (int) swipeDistance,
                                viewHolder.itemView.getTop(),
                                viewHolder.itemView.getRight(),
                                viewHolder.itemView.getBottom());

                        if (rightBackgroundColor != Color.TRANSPARENT) {
                            ColorDrawable rBackground = new ColorDrawable(rightBackgroundColor);
                            rBackground.setBounds(viewHolder.itemView.getRight() + (int) swipeDistance,
                                    viewHolder.itemView.getTop(),
                                    viewHolder.itemView.getRight(),
                                    viewHolder.itemView.getBottom());
                            rBackground.draw(canvas);
                        }

                        // Stays at the row's right edge when no icon is drawn; the text position
                        // below tests for that value to pick its gap.
                        int marginLeft = viewHolder.itemView.getRight();

                        // The icon appears only once the row has moved further than iconPadding.
                        if (rightIconRes != 0 && swipeDistance < -iconPadding) {
                            Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(), rightIconRes);
                            if (drawable != null) {

                                int intrinsicHeight = drawable.getIntrinsicHeight();
                                // Half the icon height, used both to center the icon vertically
                                // and, doubled, as its drawn width. With row top 0, bottom 100 and
                                // an icon 48 high, top is 50 - 24 = 26 and the icon spans 26 to
                                // 74.
                                int intrinsicWidth = intrinsicHeight / 2;
                                int top = viewHolder.itemView.getTop() + ((viewHolder.itemView
                                        .getBottom() - viewHolder.itemView.getTop()) / 2 - intrinsicWidth);

                                // Calculate margin based on icon

                                marginLeft = viewHolder.itemView.getRight() - iconPadding - intrinsicWidth * 2;
                                // With right 1080, padding 32 and height 48, the icon spans x 1000
                                // to 1048, leaving iconPadding to the edge.
                                int marginRight = viewHolder.itemView.getRight() - iconPadding;

                                // Use the icon height as offset for the text.

                                rightBoundsOffset = intrinsicHeight;

                                // The bottom uses the full intrinsic height, so the icon box is as
                                // tall as its drawable.
                                drawable.setBounds(marginLeft, top, marginRight, top + drawable.getIntrinsicHeight());

                                // Set custom tint color if present

                                if (rightIconTint != null)
                                    drawable.setColorFilter(rightIconTint, PorterDuff.Mode.SRC_IN);

                                drawable.draw(canvas);
                            }
                        }

                        // Text needs the distance to clear padding plus the icon height, e.g.
                        // beyond -80 with the numbers above, so it appears after the icon does.
                        if (rightText != null && rightText.length() > 0 &&
                                swipeDistance < -iconPadding - rightBoundsOffset) {
                            Paint paint = new TextPaint();

                            paint.setAntiAlias(true);
                            paint.setTextSize(TypedValue.applyDimension(rightTextSizeUnit, rightTextSize, recyclerView
                                    .getContext().getResources().getDisplayMetrics()));
                            paint.setColor(rightTextColor);
                            paint.setTypeface(rightTypeface);

                            // Calculate position and width of text string

                            float textWidth = paint.measureText(rightText);
                            // The text size in pixels stands in for the text height.
                            float height = paint.getTextSize();
                            // The baseline sits half the text size below the row's middle, e.g. 50
                            // + 7 = 57 for 14px text in a 100px row.
                            int yPosition = (int) (viewHolder.itemView.getTop() + (viewHolder.itemView
                                    .getBottom() - viewHolder.itemView.getTop()) / 2.0 + height / 2.0f);
                            // Right-aligns the text before the icon with half the padding as gap,
                            // or a full padding from the row edge when no icon is drawn; e.g. a
                            // 120px label starts at 1000 - 120 - 16 = 864 with the icon above, or
                            // at 1080 - 120 - 32 = 928 without it.
                            float xPosition = marginLeft - textWidth -
                                    (marginLeft == viewHolder.itemView.getRight() ? iconPadding : iconPadding / 2);

                            // Center the text vertically

                            canvas.drawText(rightText, xPosition, yPosition, paint);
                        }

                    } else if (swipeDistance > 0) {
                        // Row moved right: the mirror case, measured from the row's left edge.
                        int leftBoundsOffset = 0;

                        canvas.clipRect(viewHolder.itemView.getLeft(),
                                viewHolder.itemView.getTop(),
                                viewHolder.itemView.getLeft() + (int) swipeDistance,
                                viewHolder.itemView.getBottom());

                        if (leftBackgroundColor != Color.TRANSPARENT) {
                            ColorDrawable lBackground = new ColorDrawable(leftBackgroundColor);
                            lBackground.setBounds(viewHolder.itemView.getLeft(),
                                    viewHolder.itemView.getTop(),
                                    viewHolder.itemView.getLeft() + (int) swipeDistance,
                                    viewHolder.itemView.getBottom());
                            lBackground.draw(canvas);
                        }

                        if (leftIconRes != 0 && swipeDistance > iconPadding) {
                            Drawable drawable = ContextCompat.getDrawable(recyclerView.getContext(), leftIconRes);
                            if (drawable != null) {

                                int intrinsicHeight = drawable.getIntrinsicHeight();
                                int intrinsicWidth = intrinsicHeight / 2;
                                int top = viewHolder.itemView.getTop() + ((viewHolder.itemView.getBottom() -
                                        viewHolder.itemView.getTop()) / 2 - intrinsicWidth);

                                // Calculate margin based on icon

                                int marginLeft = viewHolder.itemView.getLeft() + iconPadding;
                                // Unlike the right side, the icon box here is the drawable's own
                                // intrinsic width wide, starting iconPadding from the left edge.
                                int marginRight = viewHolder.itemView.getLeft() + iconPadding +
                                        drawable.getIntrinsicWidth();

                                // Use the icon height as offset for the text.

                                leftBoundsOffset = intrinsicHeight;

                                drawable.setBounds(marginLeft, top, marginRight, top + drawable.getIntrinsicHeight());

                                // Set custom tint color if present

                                if (leftIconTint != null)
                                    drawable.setColorFilter(leftIconTint, PorterDuff.Mode.SRC_IN);

                                drawable.draw(canvas);
                            }
                        }

                        // Same threshold as the right side, with the sign flipped.
                        if (leftText != null && leftText.length() > 0 &&
                                swipeDistance > iconPadding + leftBoundsOffset) {
                            Paint paint = new TextPaint();

                            paint.setAntiAlias(true);
                            paint.setTextSize(TypedValue.applyDimension(leftTextSizeUnit, leftTextSize, recyclerView
                                    .getContext().getResources().getDisplayMetrics()));
                            paint.setColor(leftTextColor);
                            paint.setTypeface(leftTypeface);

                            // Calculate position of text string

                            float heightA = paint.getTextSize();
                            // The baseline is computed as on the right side; the x position starts
                            // after padding plus icon height plus half a padding when an icon was
                            // drawn, e.g. 0 + 32 + 48 + 16 = 96.
                            int yPositionA = (int) (viewHolder.itemView.getTop() + (viewHolder.itemView
                                    .getBottom() - viewHolder.itemView.getTop()) / 2.0 + heightA / 2.0f);

                            // Add half the padding between icon and text when an icon is drawn

                            canvas.drawText(leftText, viewHolder.itemView.getLeft() + iconPadding +
                                    leftBoundsOffset +
                                    (leftBoundsOffset > 0 ? iconPadding / 2 : 0), yPositionA, paint);
                        }
                    }

                    break;
            }
        } catch (Exception ex) {
            // Any failure while drawing is logged with its message and the rest of that frame's
            // decoration is skipped.
            Log.e(getClass().getName(), ex.getMessage());
        }
    }

    /**
     * Despite the parameter name, the same resource is used for both sides.
     */
    public void setIconRes(int rightIconRes) {
        this.rightIconRes = rightIconRes;
        this.leftIconRes = rightIconRes;
    }

    // Set background color for all sides

    public void setBackgroundColor(int color) {
        this.rightBackgroundColor = color;
        this.leftBackgroundColor = color;
    }

    // Set right text

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    // Set color for right text

    public void setRightTextColor(int rightTextColor) {
        this.rightTextColor = rightTextColor;
    }

    // Set right text size

    public void setRightTextSize(int unit, float size) {
        this.rightTextSizeUnit = unit;
        this.rightTextSize = size;
    }

    public void setRightTypeface(Typeface typeface) {
        this.rightTypeface = typeface;
    }

    public void setLeftText(String text) {
        this.leftText = text;
    }

    public void setLeftTextColor(int leftTextColor) {
        this.leftTextColor = leftTextColor;
    }

    public void setLeftTextSize(int unit, float size) {
        this.leftTextSizeUnit = unit;
        this.leftTextSize = size;
    }

    public void setLeftTypeface(Typeface typeface) {
        this.leftTypeface = typeface;
    }

    /**
     * Creates one SwipeDecoration up front; every setter forwards to it and returns the Builder
     * for chaining, and build hands back that same instance.
     */
    public static class Builder {

        private SwipeDecoration decoration;

        public Builder(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                       float swipeDistance, float offsetY, int swipeDirection, boolean enabled) {

            decoration = new SwipeDecoration(canvas, recyclerView, viewHolder,
                    swipeDistance, offsetY, swipeDirection, enabled);
        }

        // Set icon for all sides
        public Builder setIconRes(int iconRes) {
            decoration.setIconRes(iconRes);
            return this;
        }

        // Set background color for all sides

        public Builder setBackgroundColor(int color) {
            decoration.setBackgroundColor(color);
            return this;
        }

        // Set right text

        public Builder setRightText(String text) {
            decoration.setRightText(text);
            return this;
        }

        public Builder setLeftText(String text) {
            decoration.setLeftText(text);
            return this;
        }

        /**
         * No copy is made, so builder calls after build still change the returned decoration.
         */
        public SwipeDecoration build() {
            return decoration;
        }

        // Set color for right text

        public Builder setRightTextColor(int color) {
            decoration.setRightTextColor(color);
            return this;
        }

        // Set right text size

        public Builder setRightTextSize(int unit, float size) {
            decoration.setRightTextSize(unit, size);
            return this;
        }

        public Builder setRightTypeface(Typeface typeface) {
            decoration.setRightTypeface(typeface);
            return this;
        }

        public Builder setLeftTextColor(int color) {
            decoration.setLeftTextColor(color);
            return this;
        }

        public Builder setLeftTextSize(int unit, float size) {
            decoration.setLeftTextSize(unit, size);
            return this;
        }

        public Builder setLeftTypeface(Typeface typeface) {
            decoration.setLeftTypeface(typeface);
            return this;
        }
    }

}
