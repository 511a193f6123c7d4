/*
 * Lists the device contacts for picking, in a mode read from the intent. With send_anyone, every
 * contact from getContactList is listed. With split_bill, only contacts from getIpayContactList
 * that have a UPID are listed; otherwise all of getIpayContactList is shown. onResume checks
 * READ_CONTACTS on every resume and, when it is granted, loads contacts through ContactPicker into
 * contactData. Each search then rebuilds a ContactAdapter2 from contactData in filterContacts.
 * Outside send_anyone mode, the done button returns the selected ContactNumber list as a bundle
 * under "extra", key "objects"; the same keys bring in an earlier selection, which is handed to
 * every adapter.
 */
package kh.ipay.mobile.ui.share;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.ContactPicker;
import app.contacts.ContactsCallback;

import dialog.DialogType;

import java.util.ArrayList;
import java.util.Objects;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.share.Contact;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.models.share.IpayContactList;
import kh.ipay.mobile.ui.common.ActCommon;

import androidx.core.app.ActivityCompat;

import androidx.core.content.PermissionChecker;

public class ActSelectContact extends ActCommon{
    SearchView contactSearch;
    RecyclerView contactRecycler;
    /**
     * Null until ContactPicker reports success. The search listener that calls filterContacts is
     * attached only after that success.
     */
    private IpayContactList contactData;
    ContactAdapter2 contactAdapter;
    TextView permissionText,permissionErrorText,cancelText,contactPayText;
    RelativeLayout permissionLayout;
    /**
     * Passed to each new ContactAdapter2 so a selection carries across re-filtering. It is
     * replaced by the list passed in under extra/objects.
     */
    ArrayList<ContactNumber> selectedContacts=new ArrayList<>();

    private boolean sendAnyoneMode = false,splitBillMode=false;


    /**
     * Rebuilds the adapter for a query. Type "send_anyone" searches getContactList and anything
     * else searches getIpayContactList. A contact matches when any of its numbers contains the
     * value (case-sensitive), or else when its name contains it ignoring case. A blank or null
     * value shows the full list. For example, "012" turns a contact with numbers "012345" and
     * "099" into a row showing only "012345".
     */
    public void filterContacts(String value,String type) {

        ArrayList<Contact>contacts=new ArrayList<>();
        if(type!=null && type.equals("send_anyone"))
            contacts = contactData.getContactList();
        else
            contacts = contactData.getIpayContactList();

        if (value != null && (value.trim().length() > 0)) {

            ArrayList<Contact> newContactData = new ArrayList<>();
            ArrayList<ContactNumber> existContacts = new ArrayList<>();

            for (Contact contact : contacts) {
                // existContacts is reused for every contact, which is why a match below takes its
                // own copy.
                existContacts.clear();

                for (int i = 0; i < contact.contact_number.size(); i++) {
                    if (contact.contact_number.get(i).getContactNumber().contains(value)) {
                        existContacts.add(contact.contact_number.get(i));
                    }
                }

                if (existContacts.size() > 0) {
                    // The row shows a copy of the contact with just the matching numbers, so
                    // contactData keeps every number for later searches.
                    Contact match = new Contact();
                    match.contact_Name = contact.contact_Name;
                    match.contact_number = new ArrayList<>(existContacts);
                    newContactData.add(match);
                } else if (contact.contact_Name.toLowerCase().contains(value.toLowerCase())) {
                    newContactData.add(contact);
                }

            }

            // Each query builds a new adapter, and all of them share selectedContacts.
            contactAdapter=new ContactAdapter2(type,newContactData, this,selectedContacts);
        } else {

            contactAdapter=new ContactAdapter2(type,contacts, this,selectedContacts);
        }


        contactRecycler.setAdapter(contactAdapter);
        contactAdapter.notifyDataSetChanged();


    }

    public void backPress(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1048 is the explanation dialog opened from onResume: OK asks the system for
        // READ_CONTACTS with code 100, and cancel closes the screen.
        if (requestCode == 1048) {

            if (resultCode == Activity.RESULT_OK) {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.READ_CONTACTS }, 100);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_select_contact);
        contactSearch=(SearchView)findViewById(R.id.svContacts);
        contactRecycler=(RecyclerView)findViewById(R.id.contactList);
        permissionText=(TextView)findViewById(R.id.tvPermission);
        permissionErrorText=(TextView)findViewById(R.id.tvPermissionError);
        permissionLayout=(RelativeLayout)findViewById(R.id.contactPermission);
        cancelText=(TextView)findViewById(R.id.tvCancel);
        contactPayText=(TextView)findViewById(R.id.tvContactnPay);

        // Send-anyone mode needs the extra to equal "Y" exactly, while the split_bill flag below
        // ignores case.
        sendAnyoneMode = getIntent().hasExtra("send_anyone") && Objects.equals(getIntent().getStringExtra("send_anyone"), "Y");

        if(getIntent().hasExtra("extra")){

            Bundle b=getIntent().getBundleExtra("extra");
            if((b!=null) && b.containsKey("objects"))
                selectedContacts= (ArrayList<ContactNumber>)b.getSerializable("objects");

            if((b!=null) && ( b.containsKey("split_bill"))){
                String isSplitBill=b.getString("split_bill");

                splitBillMode = isSplitBill != null && "Y".equalsIgnoreCase(isSplitBill);

            }

        }



        // This mode has no done button, so the screen returns no selection from here.
        if(sendAnyoneMode) {
            cancelText.setVisibility(View.GONE);
            contactPayText.setText(R.string.select_contact);
        }else {

            cancelText.setVisibility(View.VISIBLE);
            cancelText.setText(getString(R.string.done));
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle b=new Bundle();

                    // Before any contacts have loaded there is no adapter, so the incoming
                    // selection is returned unchanged.
                    if (contactAdapter != null)
                        b.putSerializable("objects", contactAdapter.getSelectedNumbers());
                    else
                        b.putSerializable("objects", selectedContacts);
                    Intent intent=new Intent();
                    intent.putExtra("extra",b);
                    setResult(Activity.RESULT_OK,intent);
                    finish();

                }
            });

        }

        permissionText.setText(getString(R.string.contact_permission_warning));
        // Tapping the error text asks for the permission again with code 100, which
        // onRequestPermissionsResult handles.
        permissionErrorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(ActSelectContact.this,
                        new String[]{Manifest.permission.READ_CONTACTS}, 100);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a grant, only contactData is refreshed here; the adapter and the search listener are
        // set up in onResume.
        if (requestCode == 100) {

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                permissionLayout.setVisibility(View.GONE);
                contactSearch.setVisibility(View.VISIBLE);


                new ContactPicker(ActSelectContact.this, app, new ContactsCallback() {
                    @Override
                    public void onSuccess(IpayContactList contacts) {

                        contactData=contacts;


                    }

                    @Override
                    public void onFailure(String errorMessage) {
                    }
                });



            } else {

                permissionLayout.setVisibility(View.VISIBLE);
                contactSearch.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so the screen follows permission changes made elsewhere, such
        // as in system settings.
        int permissionCheck = PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionLayout.setVisibility(View.VISIBLE);
            contactSearch.setVisibility(View.GONE);
            // The explanation dialog uses request code 1048, whose result onActivityResult turns
            // into a permission request or closes the screen.
            if(app.getSession().getPermissionPromptState().equals("not_displayed")) {
                showErrorIfSessionActive(getString(R.string.permission_required_title), getString(R.string.permission_request_contacts_1), DialogType.PERMISSION, 1048, getString(R.string.ok));
            }
        }
        else {
            showProgress(true);

            new ContactPicker(ActSelectContact.this, app, new ContactsCallback() {
                @Override
                public void onSuccess(IpayContactList contacts) {


                    contactData=contacts;

                    showProgress(false);

                    if(sendAnyoneMode){

                        contactAdapter=new ContactAdapter2("send_anyone",contactData.getContactList(), ActSelectContact.this,selectedContacts);


                    }else{

                        // split bills only list contacts that have a UPID
                        if(splitBillMode)
                        {
                            // The filtered copy replaces contactData, so later searches in
                            // filterContacts see only contacts with a UPID.
                            contactData=new IpayContactList();
                            for(int i=0;i<contacts.getIpayContactList().size();i++)
                            {
                                if(contacts.getIpayContactList().get(i).getUpid()!=null)
                                    contactData.getIpayContactList().add(contacts.getIpayContactList().get(i));

                            }

                        }else{
                            contactData=contacts;
                        }

                        contactAdapter=new ContactAdapter2("bill",contactData.getIpayContactList(), ActSelectContact.this,selectedContacts);
                    }


                    contactRecycler.setAdapter(contactAdapter);
                    contactRecycler.setLayoutManager(new LinearLayoutManager(ActSelectContact.this));

                    contactSearch.setQueryHint(getString(R.string.search_merchants));
                    contactSearch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            contactSearch.setIconified(false);
                        }
                    });

                    contactSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            // Submitting a query filters the same way as typing it.
                            return onQueryTextChange(s);
                        }

                        @Override
                        public boolean onQueryTextChange(String s) {
                            // Clearing the query collapses the search view, and filterContacts,
                            // given the blank value, shows the full list again.
                            if (s.trim().length() == 0) {
                                contactSearch.setIconified(true);
                            }
                            if(sendAnyoneMode){
                                filterContacts(s,"send_anyone");
                            }else{
                                filterContacts(s,null);
                            }
                            // Returning false leaves the SearchView's own handling in place.
                            return false;
                        }
                    });

                }

                @Override
                public void onFailure(String errorMessage) {
                    showProgress(false);
                    // The failure arrives as "504", the server's message or null (see ContactsCallback).
                    String message = "504".equals(errorMessage) ? getString(R.string.error_internet_connection)
                            : (errorMessage != null ? errorMessage : getString(R.string.error_server));
                    Toast.makeText(ActSelectContact.this, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}
