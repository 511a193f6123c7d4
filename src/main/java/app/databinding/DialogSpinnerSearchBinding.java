/*
 * Declares typed view handles for the searchable-list dialog layout and the static entry points
 * that inflate it through Android data binding. After inflate, the five final fields already point
 * at the layout's two buttons, text field, clear button and list, so callers need no findViewById
 * calls. The fields are set once by the protected constructor, which the subclass in
 * DialogSpinnerSearchBindingImpl calls after mapping the layout's views.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import kh.ipay.mobile.R;

public abstract class DialogSpinnerSearchBinding extends androidx.databinding.ViewDataBinding{
    @NonNull
    public final Button btnCancel;
    @NonNull
    public final Button btnDone;
    @NonNull
    public final EditText etPurpose;
    @NonNull
    public final ImageButton ibtnClear;
    @NonNull
    public final RecyclerView rvPurpose;

    /**
     * Stores the view references the subclass resolved from the layout; _localFieldCount is passed
     * to ViewDataBinding unchanged.
     */
    protected DialogSpinnerSearchBinding(Object _bindingComponent, View _root, int _localFieldCount
        , Button btnCancel, Button btnDone, EditText etPurpose, ImageButton ibtnClear
        , RecyclerView rvPurpose) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnCancel = btnCancel;
        this.btnDone = btnDone;
        this.etPurpose = etPurpose;
        this.ibtnClear = ibtnClear;
        this.rvPurpose = rvPurpose;
    }

    @NonNull
    public static DialogSpinnerSearchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates to the four-argument overload, passing the component from DataBindingUtil.getDefaultComponent().
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates R.layout.dialog_spinner_search through ViewDataBinding.inflateInternal and casts
     * the result to this type; root and attachToRoot keep their usual LayoutInflater meaning.
     */
    @NonNull
    @Deprecated
    public static DialogSpinnerSearchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return (DialogSpinnerSearchBinding) ViewDataBinding.inflateInternal(inflater, R.layout.dialog_spinner_search, root, attachToRoot, component);
    }
}
