/*
 * Lists contacts in a RecyclerView, and each row holds a nested RecyclerView of that contact's
 * numbers, driven by a ContactNumberAdapter built when the row is bound. Every nested adapter gets
 * the same action string and the same selectedNumbers list, so all rows share one preselection.
 * Checked state lives on the ContactNumber objects themselves, and getSelectedNumbers gathers it
 * by scanning every nested adapter created so far.
 */
package kh.ipay.mobile.ui.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.share.Contact;
import kh.ipay.mobile.models.share.ContactNumber;

public class ContactAdapter2 extends RecyclerView.Adapter<ContactAdapter2.ContactHolder> {

    private ArrayList<Contact> contacts;
    private Context context;
    ArrayList<ContactNumber> selectedNumbers = new ArrayList<>();
    /**
     * Gains one entry on every bind and is never cleared, so it also keeps the adapters of rows
     * that have since been rebound.
     */
    private ArrayList<ContactNumberAdapter> numberAdapters = new ArrayList<>();
    private String action ;

    public ContactAdapter2(String action, ArrayList<Contact> contacts, Context context, ArrayList<ContactNumber> selectedNumbers) {
        this.contacts = contacts;
        this.context = context;
        this.action = action;
        this.selectedNumbers = selectedNumbers;
    }

    class ContactHolder extends RecyclerView.ViewHolder {

        View rootView;
        private TextView nameView;
        private RecyclerView numbersList;

        private ContactHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView =  rootView.findViewById(R.id.tvName);
            numbersList =  rootView.findViewById(R.id.lvNumbers);
        }
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_contact_item, parent, false);
        return new ContactHolder(view);
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {

        final Contact contact = contacts.get(position);
        holder.nameView.setText(contact.contact_Name);

        // A new nested adapter is made on each bind, including rebinds of recycled rows. Its rows
        // reference the contact's own ContactNumber objects, so numbers checked earlier stay
        // checked after the rebind.
        ContactNumberAdapter numberAdapter = new ContactNumberAdapter(action,context, contacts.get(position).contact_number,selectedNumbers);
        numberAdapters.add(numberAdapter);
        holder.numbersList.setAdapter(numberAdapter);
        holder.numbersList.setLayoutManager(new LinearLayoutManager(context));
    }

    //collect the numbers checked in every nested number list
    ArrayList<ContactNumber> getSelectedNumbers() {
        ArrayList<ContactNumber> results = new ArrayList<>();
        for(int i=0; i<numberAdapters.size(); i++) {
            // The contains check is needed because several adapters in numberAdapters can hold the
            // same ContactNumber object, for example after a contact's row has been bound twice.
            for(int j=0; j< numberAdapters.get(i).filteredNumbers.size(); j++)
                if(numberAdapters.get(i).filteredNumbers.get(j).getChecked()
                        && !results.contains(numberAdapters.get(i).filteredNumbers.get(j)))
                    results.add(numberAdapters.get(i).filteredNumbers.get(j));

        }
        return results;
    }
}
