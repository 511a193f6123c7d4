/*
 * Shows a searchable list of payment purposes taken from the PurposeResponse in the fragment
 * arguments. The full list stays in purposes, and filter() copies the matching ones into shown,
 * which the inner adapter displays. Every text change refilters, a tap on a row picks that
 * purpose, and Done matches or builds one from the typed text. pick() passes the choice to the
 * listener, if one is set, and then closes the dialog.
 */
package remark;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import app.databinding.DialogSpinnerSearchBinding;
import app.databinding.DialogSpinnerSearchBindingImpl;
import app.databinding.ItemPurposeBinding;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.Purpose;
import kh.ipay.mobile.models.merchant.PurposeResponse;

/**
 * Lets the user pick the purpose (remark) of a payment from the server's list, with a search box
 * that narrows the list as the user types. Tapping a purpose picks it; Done picks the typed text
 * as a free remark when no listed purpose matches it exactly; Cancel leaves the remark as it was.
 */
public class RemarkDialog extends DialogFragment {

    public static final String TAG = "RemarkDialog";
    /**
     * Argument key under which newInstance stores the response and onCreateView reads it back.
     */
    private static final String ARG_PURPOSES = "purposes";

    /** Told which purpose was picked. */
    public interface RemarkSelectListener {
        void onPurposeSelected(Purpose purpose);
    }

    /**
     * The subset of purposes that matches the search text; the adapter's rows and click positions
     * all index into this list.
     */
    private final ArrayList<Purpose> shown = new ArrayList<>();
    /**
     * Starts empty, so a missing response or purpose list gives an empty dialog instead of null
     * errors in filter() and the Done loop.
     */
    private ArrayList<Purpose> purposes = new ArrayList<>();
    private RemarkSelectListener listener;
    private DialogSpinnerSearchBinding binding;

    /**
     * The response travels in the arguments bundle and is read only when the view is created.
     */
    public static RemarkDialog newInstance(PurposeResponse purposeResponse) {
        RemarkDialog dialog = new RemarkDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PURPOSES, purposeResponse);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnPurposeSelectedListener(RemarkSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PurposeResponse response = getArguments() != null ? (PurposeResponse) getArguments().getParcelable(ARG_PURPOSES) : null;
        if (response != null && response.getTransactionPurpose() != null) {
            purposes = response.getTransactionPurpose();
        }
        View root = inflater.inflate(R.layout.dialog_spinner_search, container, false);
        binding = new DialogSpinnerSearchBindingImpl(null, root);

        binding.rvPurpose.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        binding.rvPurpose.setAdapter(new PurposeAdapter());
        // filter() tells the adapter about the change, so it must run after setAdapter(); called
        // earlier, getAdapter() would still be null.
        filter("");

        binding.etPurpose.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        binding.ibtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the box fires afterTextChanged with empty text, and that shows the
                // whole list again.
                binding.etPurpose.setText("");
            }
        });
        binding.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        binding.btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = binding.etPurpose.getText().toString().trim();
                // An empty or all-blank entry closes the dialog without a pick, the same as
                // Cancel.
                if (text.isEmpty()) {
                    dismiss();
                    return;
                }
                for (Purpose purpose : purposes) {
                    // A typed remark that equals a listed one, ignoring case, picks the listed
                    // object with all its fields. For example, "rent" picks a listed "Rent" rather
                    // than a new purpose.
                    if (text.equalsIgnoreCase(purpose.getRemark())) {
                        pick(purpose);
                        return;
                    }
                }
                // With no match, a new Purpose that carries only the typed remark is passed on.
                Purpose typed = new Purpose();
                typed.setRemark(text);
                pick(typed);
            }
        });
        return binding.getRoot();
    }

    /** Shows the purposes whose remark contains the text, ignoring case. */
    private void filter(String text) {
        String query = text.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        for (Purpose purpose : purposes) {
            String remark = purpose.getRemark();
            // An empty query shows every purpose, even those with a null remark. Otherwise a match
            // is a substring test, so "fo" matches both "Food" and "Info".
            if (query.isEmpty() || (remark != null && remark.toLowerCase(Locale.getDefault()).contains(query))) {
                shown.add(purpose);
            }
        }
        binding.rvPurpose.getAdapter().notifyDataSetChanged();
    }

    /**
     * Without a listener the choice is dropped and the dialog still closes.
     */
    private void pick(Purpose purpose) {
        if (listener != null) {
            listener.onPurposeSelected(purpose);
        }
        dismiss();
    }

    private class PurposeAdapter extends RecyclerView.Adapter<PurposeAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_purpose, parent, false);
            return new Holder(ItemPurposeBinding.bind(row));
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            holder.row.tvPurpose.setText(shown.get(position).getRemark());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time because shown can be refiltered while the
                    // row stays on screen.
                    int at = holder.getAdapterPosition();
                    if (at != RecyclerView.NO_POSITION) {
                        pick(shown.get(at));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ItemPurposeBinding row;

            Holder(ItemPurposeBinding row) {
                super(row.getRoot());
                this.row = row;
            }
        }
    }
}
