/*
 * Reads the phone's contacts on a background thread, folds them into one entry per contact with
 * digit-only numbers, and sends those numbers to the server to learn which are registered. Results
 * reach ContactsCallback twice: first with only the sorted contact list on the UI thread, then,
 * after the upload reply, with the list split into swipe-and-pay and other contacts. A
 * single-number mode loads contacts only to find that number's name, then uploads just that
 * number. A third constructor skips contacts entirely and asks the server for a payee's name
 * through PayeeNameCallback.
 */
package app.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import json.JsonMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import api.ResponseListener;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.models.sendAnyone.SendAnyonePayeeNameRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.share.Contact;
import kh.ipay.mobile.models.share.ContactInServer;
import kh.ipay.mobile.models.share.ContactNumber;
import kh.ipay.mobile.models.share.ContactResponse;
import kh.ipay.mobile.models.share.IpayContactList;
import kh.ipay.mobile.models.share.IpayContactsRequest;

import device.DeviceInfo;
import network.RequestPriority;
import androidx.core.content.ContextCompat;

public class ContactPicker extends Activity {
    /**
     * Filled by loadContacts, replaced by a one-entry list in single mode, and updated in place
     * with server flags by uploadContacts.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();     //hold all loaded contacts
    /**
     * Gets a contact only when the server marked it both registered and swipe-and-pay; every other
     * contact goes to nonIpayContacts.
     */
    private ArrayList<Contact> ipayContacts = new ArrayList<>();     //hold only swipeandpay
    private ArrayList<Contact> nonIpayContacts = new ArrayList<>();  // hold non swipeandpay

    private ContactsCallback listener;
    private PayeeNameCallback payeeCallback;
    private IPayApplication app;
    private Context context;
    /**
     * One shared result object: the instance passed to the first onSuccess is later given the
     * split lists and passed again.
     */
    private IpayContactList contactList = new IpayContactList();

    // For single contact
    private String phoneNumber;
    /**
     * Set only by the single-number constructor; in the other modes it stays false, so
     * findContactName returns null there.
     */
    private boolean permissionGranted;
    private boolean singleMode;


    // Constructor for loading all contacts
    public ContactPicker(Context contect, IPayApplication application, ContactsCallback callback) {
        context = contect;
        app = application;
        listener = callback;
        singleMode = false;

        // Starts the background read; the upload of all numbers follows from loadContacts once
        // reading ends.
        loadContacts();

    }

    // This is for single contact only
    public ContactPicker(Context context, IPayApplication application, String contactNumber, ContactsCallback callback) {
        this.context = context;
        this.app = application;
        this.phoneNumber = contactNumber;
        this.listener = callback;
        singleMode = true;

        // 0 is PackageManager.PERMISSION_GRANTED. Without the permission nothing is loaded or sent
        // in this mode and the callback is not called.
        permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == 0;
        if (permissionGranted) {
            loadContacts();
        }
    }

    public ContactPicker(Context context, IPayApplication application, String contactNumber, PayeeNameCallback callback) {
        this.context = context;
        this.app = application;
        payeeCallback = callback;

        // This mode never reads contacts; only the payee-name request is made.
        lookupPayeeName(contactNumber);
    }

    private void uploadContacts(IpayContactsRequest contactsRequest){
        // Contacts endpoint for the signed-in user, built from the session's user id.
        String url = app.getSession().getContactsUrl(app.getSession().getUserId());
        String deviceId = DeviceInfo.getDeviceId(context);

        app.getApiClient(context).sendWithPriority(contactsRequest, url, deviceId, new ResponseListener() {
            @Override
            public void onRequestComplete(String result, int responseCode) {
                if (responseCode == 200) {
                    JsonMapper jsonMapper = new JsonMapper();
                    IpayResponseObject response = jsonMapper.fromJson(result, IpayResponseObject.class);
                    ContactResponse resp = jsonMapper.fromJson(response.getResponseObject().toString(),
                            ContactResponse.class);
                    // A present list of existing numbers, even an empty one, is taken as success;
                    // without it the same inner object is read as an IpayError.
                    if (resp.getExistingMobileNumbers()!=null){

                        //marking the contacts as registered, if they are in the existing number lists
                        for (int i = 0; i < contacts.size(); i++) {
                            for (int j=0;j<contacts.get(i).contact_number.size();j++) {
                                if (resp.getExistingMobileNumbers().size() > 0) {
                                    for (int k = 0; k < resp.getExistingMobileNumbers().size(); k++) {
                                        ContactInServer server = resp.getExistingMobileNumbers().get(k);
                                        if (contacts.get(i).getContact_number().get(j).getContactNumber().
                                                equals(server.contact)) {
                                            contacts.get(i).status = true;
                                            contacts.get(i).getContact_number().get(j).setStatus(true);
                                            // Only "Y", case ignored, sets upid and swipeAndPay;
                                            // any other value leaves them as they were.
                                            if (server.swipeAndPay.equalsIgnoreCase("Y")) {
                                                contacts.get(i).upid = server.getUpid();
                                                contacts.get(i).getContact_number().get(j).setUpid(server.getUpid());
                                                contacts.get(i).swipeAndPay = true;
                                                contacts.get(i).getContact_number().get(j).setSwipeAndPay(true);
                                            }
                                            contacts.get(i).otherUserName=server.getOtherUserName();
                                            break;
                                        }
                                    }
                                }
                            }
                            // Both flags are needed; a registered contact without swipe-and-pay
                            // counts as non-iPay.
                            if ((contacts.get(i).status && contacts.get(i).swipeAndPay )){
                                ipayContacts.add(contacts.get(i));
                            }else{
                                nonIpayContacts.add(contacts.get(i));
                            }
                        }

                        contactList.setIpayContactList(ipayContacts);
                        contactList.setNonIpayContactList(nonIpayContacts);
                        contactList.setContactList(contacts);

                        // Second onSuccess of the flow, now carrying the split lists as well.
                        listener.onSuccess(contactList);
                    } else {
                        IpayError ipayError = jsonMapper.fromJson(response.getResponseObject().toString(),
                                IpayError.class);
                        // A "504" code is passed on as that literal string; otherwise the server's
                        // message, or null when it has none.
                        if (ipayError.getErrorCode() != null && ipayError.getErrorCode().equalsIgnoreCase("504")) {
                            listener.onFailure("504");
                        } else {
                            if (ipayError.getErrorMessage() != null) {
                                listener.onFailure(ipayError.getErrorMessage());
                            } else {
                                listener.onFailure(null);
                            }
                        }
                    }
                }
            }
        }, RequestPriority.NORMAL);
    }

    /**
     * Returns the name of the first contact, in name order, owning an exact match of the number;
     * null without permission or when nothing matches.
     */
    private String findContactName(String phonenumber) {
        if (permissionGranted) {
            for (int i = 0; i < contacts.size(); i++) {
                for (int j=0; j < contacts.get(i).contact_number.size(); j++) {
                    if (contacts.get(i).getContact_number().get(j).getContactNumber().equals(phonenumber))
                        return contacts.get(i).getContact_Name();
                }
            }
        }
        return null;
    }

    private void loadContacts(){
        // Emptied before the thread starts, so it stays empty until the merge below refills it.
        contacts.clear();

        final ArrayList<Contact> list = new ArrayList<>();
        // Tracks digit-only numbers already taken, so a number listed twice or under several
        // contacts stays only on the first row read.
        final HashSet<String> existingNumbers = new HashSet<>();

        final ContentResolver resolver = context.getContentResolver();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each row of the Phone table is one number, so a contact with three numbers
                // yields three rows.
                Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,null,null,null);
                try {
                // With no rows, list stays empty; the listener still receives an empty list and an
                // upload with no numbers follows.
                if ((cursor != null ? cursor.getCount() : 0) > 0) {
                    while (cursor != null && cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.
                                CommonDataKinds.Phone.CONTACT_ID));
                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.
                                Contacts.DISPLAY_NAME));
                        // Keeps digits only, so "+855 12-345 678" becomes "85512345678" and the
                        // same number written differently collapses to one.
                        String phoneNumber = (cursor.getString(cursor.getColumnIndex(ContactsContract.
                                CommonDataKinds.Phone.NUMBER))).replaceAll("[^0-9]", "");

                        if (!existingNumbers.contains(phoneNumber)) {
                            Contact contact = new Contact();
                            contact.contact_ID = id;
                            contact.contact_Name = name;
                            contact.contact_number.add (new ContactNumber(phoneNumber, name));
                            list.add(contact);
                            existingNumbers.add(phoneNumber);
                        }
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // Sorting by contact id puts rows of the same contact next to each other,
                    // which the merge loop below relies on; ids compare as strings, which is
                    // enough for grouping.
                    Collections.sort(list, new Comparator<Contact>() {
                        @Override
                        public int compare(Contact a, Contact b) {
                            return a.contact_ID.compareTo(b.contact_ID);
                        }
                    });
                }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }


                // merge numbers that belong to the same contact id into one entry
                int size=list.size();
                // Only the first entry is copied into this new object; later distinct contacts are
                // added as the one-number entries built above.
                Contact merged=new Contact();
                for (int i=0; i<size;i++){

                    if(i==0) {
                        merged.contact_ID = list.get(i).contact_ID;
                        merged.contact_Name = list.get(i).contact_Name;
                        merged.contact_number.add(list.get(i).contact_number.get(0));
                        contacts.add(merged);
                    } else{
                        // Appends to the last added contact when the id repeats. Example: rows
                        // with ids "3", "7", "7" give two contacts, the "7" one holding both its
                        // numbers.
                        if (contacts.get(contacts.size()-1).contact_ID.equals(list.get(i).contact_ID)){
                            contacts.get(contacts.size()-1).contact_number.add(list.get(i).contact_number.get(0));
                        } else
                            contacts.add(list.get(i));

                    }
                }


                // Orders by display name with null names first; compareTo is case-sensitive, so
                // "Zed" sorts before "amy".
                Collections.sort(contacts, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact first, Contact second) {
                        if ( first.contact_Name == null && second.contact_Name==null) {
                            return 0;
                        }
                        if (first.contact_Name == null) {
                            return -1;
                        }
                        if (second.contact_Name == null) {
                            return 1;
                        }
                        return first.contact_Name.compareTo(second.contact_Name);
                    }

                });

                // The callback and the upload run on the UI thread, only after contacts is fully
                // built.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        contactList.setContactList(contacts);
                        // First onSuccess: only the full contact list is set; the split lists are
                        // filled later by uploadContacts.
                        listener.onSuccess(contactList);
                        if (singleMode){
                            sendSingleContact();
                        } else
                            sendContactsToServer();
                    }
                });
            }
        }).start();

    }

    /**
     * Flattens every number of every contact into one request, so a contact with two numbers sends
     * both.
     */
    private void sendContactsToServer() {

        // Local list that shadows the contactList field; it only holds number strings for the
        // request.
        ArrayList<String> contactList = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) {
            for (int j=0;j<contacts.get(i).contact_number.size();j++) {
                contactList.add(contacts.get(i).contact_number.get(j).getContactNumber());
            }
        }

        IpayContactsRequest contactsRequest = new IpayContactsRequest();
        contactsRequest.setContacts(contactList);
        uploadContacts(contactsRequest);
    }
    /**
     * Replaces contacts with one entry holding just phoneNumber, so uploadContacts marks and
     * splits only this entry. The name comes from the contacts loaded just before, and the number
     * is sent as given, without removing non-digits.
     */
    private void sendSingleContact() {
        Contact contact = new Contact();
        ArrayList<ContactNumber> contactNumbers = new ArrayList<>();
        contactNumbers.add(new ContactNumber(phoneNumber, findContactName(phoneNumber)));
        contact.setContact_number(contactNumbers);
        contacts.clear();
        contacts.add(contact);

        IpayContactsRequest contactsRequest = new IpayContactsRequest();
        ArrayList<String> list = new ArrayList<>();
        list.add(phoneNumber);
        contactsRequest.setContacts(list);

        uploadContacts(contactsRequest);
    }

    /**
     * Fetches the name registered for payeeNumber: the response wrapper is parsed first, then its
     * inner object is read as payee data on 200 or as an IpayError otherwise, with the same 504,
     * message or null rule as the contacts upload.
     */
    public void lookupPayeeName(String payeeNumber) {
        String url = app.getSession().getPayeeNameUrl(payeeNumber);
        String deviceId = DeviceInfo.getDeviceId(context);

        app.getApiClient(context).send(null, url,
                deviceId, new ResponseListener() {
                    @Override
                    public void onRequestComplete(String result, int responseCode) {
                        JsonMapper jsonMapper = new JsonMapper();
                        IpayResponseObject ipayResponseObject = jsonMapper.fromJson(result, IpayResponseObject.class);
                        // result is reused to hold the inner object's JSON for both branches.
                        result = ipayResponseObject.getResponseObject().toString();

                        if (responseCode == 200) {
                            SendAnyonePayeeNameRequest response = jsonMapper.fromJson(result, SendAnyonePayeeNameRequest.class);
                            payeeCallback.onSuccess(response);
                        } else {
                            IpayError error = jsonMapper.fromJson(result, IpayError.class);
                            if (error.getErrorCode() != null && error.getErrorCode().equalsIgnoreCase("504")) {
                                payeeCallback.onFailure("504");
                            } else {
                                if (error.getErrorMessage() != null) {
                                    payeeCallback.onFailure(error.getErrorMessage());
                                } else {
                                    payeeCallback.onFailure(null);
                                }
                            }
                        }
                    }
                });
    }
}
