/*
 * Holds the root ConstraintLayout and its single TextView for a list-item layout, built by bind
 * from an already inflated view. bind finds the text view by ID and throws with the view's
 * resource name when it is missing.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import kh.ipay.mobile.R;

public final class ItemPurposeBinding {
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final TextView tvPurpose;

    private ItemPurposeBinding(@NonNull ConstraintLayout rootView, @NonNull TextView tvPurpose) {
        this.rootView = rootView;
        this.tvPurpose = tvPurpose;
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPurposeBinding bind(@NonNull View rootView) {
        int id;
        // A found view returns from inside the labelled block; breaking out of it reaches the one
        // error path. The root must be a ConstraintLayout or the cast throws.
        missingId: {
            id = R.id.tv_purpose;
            TextView tvPurpose = androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
            if (tvPurpose == null) {
                break missingId;
            }

            return new ItemPurposeBinding((ConstraintLayout) rootView, tvPurpose);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
