package kh.ipay.mobile.models.share;

import java.util.ArrayList;

/**
 * The phone numbers to look up among iPay users.
 */
public class IpayContactsRequest {

    private ArrayList<String> contacts;

    public void setContacts(ArrayList<String> contacts) {
        this.contacts = contacts;
    }
}
