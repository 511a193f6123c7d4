/*
 * Receives ContactPicker results; onSuccess can fire twice per full load.
 */
package app.contacts;

import kh.ipay.mobile.models.share.IpayContactList;

public interface ContactsCallback {
    void onSuccess(IpayContactList contactList);
    void onFailure(String errorMessage);
}
