/*
 * Plain holder of one participant's share: a double amount, a contact and a currency code. It is
 * not Serializable.
 */
package kh.ipay.mobile.models.bill_split;

import kh.ipay.mobile.models.share.ContactNumber;

public class BillParticipant {
    /**
     * Unlike the string amounts in the other bill models, this is a binary double, so values such
     * as 0.1 are held only approximately.
     */
    private double amount;
    private ContactNumber contactNumber;
    private String currency;

    public double getAmount() {
        return amount;
    }

    public ContactNumber getContactNumber() {
        return contactNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setContactNumber(ContactNumber contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
