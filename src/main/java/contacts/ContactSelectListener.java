package contacts;

import kh.ipay.mobile.models.share.ContactNumber;

/**
 * Gets the phone number the customer picked from the contacts screen, with the kind of field it was
 * picked for ("send_anyone", "ft_sms_receiver").
 */
public interface ContactSelectListener {
    void onContactSelected(ContactNumber contactNumber, String sendType);
}
