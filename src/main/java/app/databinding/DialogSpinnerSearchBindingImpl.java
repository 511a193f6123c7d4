/*
 * Concrete binding for the searchable-list dialog layout: it resolves the layout's views into an
 * array by ID, hands them to the base class and tracks a single dirty flag. The layout binds no
 * variables or observable fields, so executeBindings only clears the flag, and setVariable and
 * onFieldChange report nothing handled. The static purposeIds table must agree with the array
 * indexes the constructor reads.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import kh.ipay.mobile.R;

public class DialogSpinnerSearchBindingImpl extends DialogSpinnerSearchBinding {

    /**
     * Maps each child view ID to its slot in the array mapBindings fills; slot 0 belongs to the
     * root LinearLayoutCompat, which has no entry here.
     */
    @Nullable
    private static final SparseIntArray purposeIds;
    @NonNull
    private final LinearLayoutCompat rootLayout;

    public DialogSpinnerSearchBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a six-slot array: one slot for the root plus the five IDs in
        // purposeIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, purposeIds));
    }
    private DialogSpinnerSearchBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // These indexes must match purposeIds; for example et_purpose is put at 1, so bindings[1]
        // is the EditText, and a mismatch would cast the wrong view.
        super(bindingComponent, root, 0
            , (Button) bindings[4]
            , (Button) bindings[5]
            , (EditText) bindings[1]
            , (ImageButton) bindings[2]
            , (RecyclerView) bindings[3]
            );
        this.rootLayout = (LinearLayoutCompat) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Leaves dirtyFlags at 1 until executeBindings() clears it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no variables, so none can be set.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    /**
     * No observable fields are bound, so a change never needs a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    /**
     * Starts at -1, with all bits set, and is overwritten with 1 by the constructor's
     * invalidateAll; every read and write holds the instance lock.
     */
    private  long dirtyFlags = -1L;
    static {
        purposeIds = new SparseIntArray();
        purposeIds.put(R.id.et_purpose, 1);
        purposeIds.put(R.id.ibtn_clear, 2);
        purposeIds.put(R.id.rv_purpose, 3);
        purposeIds.put(R.id.btnCancel, 4);
        purposeIds.put(R.id.btnDone, 5);
    }
}
