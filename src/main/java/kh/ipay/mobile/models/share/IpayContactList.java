/*
 * Keeps three lists of Contact: one for ipay contacts, one for non-ipay contacts and one combined.
 * Callers decide which contact lands in which list, not this class.
 */
package kh.ipay.mobile.models.share;

import java.io.Serializable;
import java.util.ArrayList;

public class IpayContactList implements Serializable {
    /**
     * Each list starts empty, and the setters replace the reference with the caller's list rather
     * than copying it.
     */
    private ArrayList<Contact> ipayContactList = new ArrayList<Contact>();
    private ArrayList<Contact> nonIpayContactList = new ArrayList<Contact>();
    private ArrayList<Contact> contactList = new ArrayList<Contact>();



    public ArrayList<Contact> getIpayContactList() {
        return ipayContactList;
    }

    public void setIpayContactList(ArrayList<Contact> ipayContactList) {
        this.ipayContactList = ipayContactList;
    }

    public ArrayList<Contact> getNonIpayContactList() {
        return nonIpayContactList;
    }

    public void setNonIpayContactList(ArrayList<Contact> nonIpayContactList) {
        this.nonIpayContactList = nonIpayContactList;
    }

    public ArrayList<Contact> getContactList() {
        return contactList;
    }

    public void setContactList(ArrayList<Contact> contactList) {
        this.contactList = contactList;
    }


}
