/*
 * Grid view that, when its height is wrap_content, measures tall enough for all its rows instead
 * of scrolling within a bounded height.
 */
package kh.ipay.mobile.ui.favourite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class CustomGridView extends GridView {
    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        ViewGroup.LayoutParams params = getLayoutParams();
        // With wrap_content, measure against the largest height so all rows are laid out
        if(params.height == LayoutParams.WRAP_CONTENT)
        {
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec holds, because its top two
            // bits store the mode.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
