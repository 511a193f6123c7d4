package adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter whose last item is a placeholder ("Select ..."): the drop-down lists every item but
 * the last, and callers select the placeholder with {@code setSelection(getCount())}.
 */
public class ReasonAdapter extends ArrayAdapter<String> {

    public ReasonAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count > 0 ? count - 1 : 0;
    }
}
