/*
 * Binds a list of Contact rows to R.layout.contact. Each row shows the name, a logo when the
 * contact's status is set, and a checkbox only when its ABClick flag is set. Ticking the checkbox
 * writes straight into the contact's Select flag. getSelectedContacts collects every contact whose
 * Select flag is set or whose position is marked in selectedPositions.
 */
package kh.ipay.mobile.ui.share;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.widget.SwipeController;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.share.Contact;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder>  {
    ArrayList<Contact> contacts;
    Context context;
    SparseBooleanArray selectedPositions ;
    ContactAdapter(ArrayList<Contact> contacts, Context context) {
        this.contacts = contacts;
        this.context=context;
        selectedPositions=new SparseBooleanArray();
    }



    /**
     * Holds the row's views; onBindViewHolder also stores the bound contact in its item field.
     */
    public class ContactViewHolder extends SwipeController.SwipeViewHolder<Contact> {

        public TextView nameText;
        public ImageView logoImage;
        public CheckBox selectionBox;
        public LinearLayout containerLayout;
        View rootView;
        public ContactViewHolder(View itemView) {
            super(itemView);

            rootView=itemView;
            nameText = (TextView) itemView.findViewById(R.id.tvName);
            logoImage=(ImageView)itemView.findViewById(R.id.ivIpayLogo);
            selectionBox=(CheckBox)itemView.findViewById(R.id.cbSelection);
            containerLayout = (LinearLayout) itemView.findViewById(R.id.lytContainer);
        }

    }


    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Walks the list in order, so the result keeps the adapter's order. A position that was never
     * put into selectedPositions reads as false.
     */
    public ArrayList<Contact> getSelectedContacts(){

        ArrayList<Contact> selectedContacts=new ArrayList<>();
        for(int i=0;i<contacts.size();i++){

            if(selectedPositions.get(i) ||  contacts.get(i).Select){
                selectedContacts.add(contacts.get(i));

            }

        }

        return selectedContacts;
    }

    @Override
    public void onBindViewHolder(@NonNull ContactViewHolder contactViewHolder, int i) {

        Contact contact = contacts.get(i);

        contactViewHolder.nameText.setText(contact.contact_Name);
        // INVISIBLE keeps the checkbox's space, so rows line up whether or not it is shown.
        contactViewHolder.selectionBox.setVisibility(View.INVISIBLE);
        contactViewHolder.item =contact;

        // The listener is replaced on every bind before setChecked runs below, so a recycled
        // checkbox writes to the contact now bound and not to the previous one. setChecked then
        // fires it with the value Select already has.
        contactViewHolder.selectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                contact.Select =b;
            }
        });

        if (contact.status) {
            contactViewHolder.logoImage.setVisibility(View.VISIBLE);
        } else {
            contactViewHolder.logoImage.setVisibility(View.GONE);
        }
        // Without ABClick the checkbox stays hidden, and its checked state is not reset.
        if( !contact.ABClick)
        {

            contactViewHolder.selectionBox.setVisibility(View.INVISIBLE);
        }else{

            contactViewHolder.selectionBox.setVisibility(View.VISIBLE);

            if(contact.Select ) {
                contactViewHolder.selectionBox.setChecked(true);
            }else{
                contactViewHolder.selectionBox.setChecked(false);
            }

        }
    }

    @NonNull
    @Override
    public ContactViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.contact,viewGroup,false);

        return new ContactViewHolder(itemView);
    }


}
