/*
 * Shows one contact's numbers as rows and runs in one of two modes, chosen by action. With
 * "send_anyone", every number is listed and the checkboxes are hidden. Tapping a row then returns
 * that number to the hosting ActSelectContact as its result and finishes it. Otherwise only
 * numbers whose status is true are listed, and the constructor checks those found in the shared
 * selectedNumbers list. Checking a number clears the others in this list, and clearing a number
 * also removes it from that shared list.
 */
package kh.ipay.mobile.ui.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.share.ContactNumber;

public class ContactNumberAdapter extends RecyclerView.Adapter<ContactNumberAdapter.ContactNumberHolder> {
    private  Context context;

    private  String action;
    ArrayList<ContactNumber> selectedNumbers ;
    /**
     * Holds references to the caller's ContactNumber objects, not copies, so setChecked here is
     * seen by every adapter and by ContactAdapter2.getSelectedNumbers.
     */
    ArrayList<ContactNumber> filteredNumbers = new ArrayList<>();


    public ContactNumberAdapter(String action, Context context, ArrayList<ContactNumber> numbers, ArrayList<ContactNumber> selectedNumbers) {
        this.context = context;
        this.action = action;
        this.selectedNumbers = selectedNumbers;

        if (action != null && action.equals("send_anyone")){
            filteredNumbers.addAll(numbers);
        }
        else
            for(int i=0;i<numbers.size();i++){
                if(numbers.get(i).getStatus()){
                    filteredNumbers.add(numbers.get(i));
                }
            }

        // A row starts checked when a preselected entry matches both its number (case ignored)
        // and its name (exact). This is applied once here, and a number the user clears leaves the
        // preselection, so a later adapter for the same contact does not check it again.
        for (int f = 0; f < filteredNumbers.size(); f++) {
            ContactNumber contactNumber = filteredNumbers.get(f);
            if (preselectedIndex(contactNumber) >= 0) {
                contactNumber.setChecked(true);
            }
        }
    }

    /**
     * Returns the first index in selectedNumbers whose number matches ignoring case and whose name
     * matches exactly. Returns -1 when nothing matches, including when the list is empty.
     */
    private int preselectedIndex(ContactNumber contactNumber) {
        for(int s =0 ;s<selectedNumbers.size() ; s++){
            if(contactNumber.getContactNumber().equalsIgnoreCase(selectedNumbers.get(s).getContactNumber()) && contactNumber.getName().equals(selectedNumbers.get(s).getName())) {
                return s;
            }
        }
        return -1;
    }

    private void uncheck(ContactNumber contactNumber) {
        contactNumber.setChecked(false);
        // The index is looked up again after every removal because later entries shift down. With
        // matches at 1 and 3, removing 1 moves the other match to 2, which is removed next, and
        // the loop then ends at -1.
        for (int s = preselectedIndex(contactNumber); s >= 0; s = preselectedIndex(contactNumber)) {
            selectedNumbers.remove(s);
        }
    }

    class ContactNumberHolder extends RecyclerView.ViewHolder {
        View rootView;
        CheckBox selectionBox;
        TextView nameView;
        ImageView profileView, logoView;


        ContactNumberHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = rootView.findViewById(R.id.tvName);
            profileView = rootView.findViewById(R.id.ivProfile);
            logoView = rootView.findViewById(R.id.ivIpayLogo);
            selectionBox = rootView.findViewById(R.id.cbSelection);
        }
    }

    @Override
    public ContactNumberAdapter.ContactNumberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
        return new ContactNumberAdapter.ContactNumberHolder(view);
    }

    @Override
    public int getItemCount() {
        return filteredNumbers.size();
    }

    @Override
    public void onBindViewHolder(final ContactNumberAdapter.ContactNumberHolder holder, int position) {
        final ContactNumber contactNumber = filteredNumbers.get(position);
        holder.nameView.setText(contactNumber.getContactNumber());

        // In the filtered mode every shown number already has status true, so there the logo
        // depends on swipeAndPay alone.
        if(contactNumber.getStatus() && contactNumber.getSwipeAndPay()){
            holder.logoView.setVisibility(View.VISIBLE);
        }
        else {
            holder.logoView.setVisibility(View.GONE);
        }

        if (action != null && action.equals("send_anyone")) {
            holder.selectionBox.setVisibility(View.GONE);
        } else {
            // A click listener is used rather than a checked-change listener, so this setChecked
            // during binding does not run the selection logic.
            holder.selectionBox.setChecked(contactNumber.getChecked());
            holder.selectionBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The box has already toggled itself on click, so the decision reads the
                    // model's checked flag and then sets the box explicitly.
                    if (!contactNumber.getChecked()) {
                        for (int i = 0; i < filteredNumbers.size(); i++) {
                            uncheck(filteredNumbers.get(i));
                        }
                        // The rebind this requests runs after the handler returns, so the tapped
                        // row is redrawn with the checked flag set on the next line.
                        notifyDataSetChanged();
                        contactNumber.setChecked(true);
                        holder.selectionBox.setChecked(true);
                    } else {
                        uncheck(contactNumber);
                        holder.selectionBox.setChecked(false);
                    }
                }
            });
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (action != null&&action.equals("send_anyone")){
                    // The cast requires the adapter's context to be an ActSelectContact; otherwise
                    // it throws ClassCastException.
                    Activity activity = (ActSelectContact) context;
                    Intent intent = new Intent();
                    intent.putExtra("contact_number", contactNumber.getContactNumber());
                    intent.putExtra("contact_number_details", contactNumber);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            }
        });

    }
}
