/*
 * Provides the single row holder used by the loan list tabs and by LoanProductAdapter. The row is
 * built in code as a vertical stack of three text views, with no layout file.
 */
package loan;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A plain list row for the loan screens: a bold first line and two detail lines, the whole row
 * clickable.
 */
class LoanListRows {

    /**
     * Binders fill the three views. extraView is the one they hide when there is nothing to show.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView detailView;
        final TextView extraView;

        RowHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            Context context = parent.getContext();
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            // Matching the parent's width makes each row, and its touch area, span the whole list.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                    context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            TypedValue ripple = new TypedValue();
            // The ripple background is set only when the theme resolves selectableItemBackground.
            // Without it the row has no background but still takes clicks.
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
                row.setBackgroundResource(ripple.resourceId);
            }
            titleView = new TextView(context);
            titleView.setTypeface(null, Typeface.BOLD);
            detailView = new TextView(context);
            extraView = new TextView(context);
            row.addView(titleView);
            row.addView(detailView);
            row.addView(extraView);
        }
    }

    /**
     * The private constructor prevents instances, so only the nested holder is used.
     */
    private LoanListRows() {
    }
}
