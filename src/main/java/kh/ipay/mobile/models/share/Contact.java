/*
 * Describes one address-book contact with its list of numbers and several Boolean flags. It is
 * Serializable so it can be passed whole, and its ContactNumber elements are Serializable too. The
 * fields are public, so the getters and setters are only one of two ways to reach the same state.
 */
package kh.ipay.mobile.models.share;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Serializable {
    public String otherUserName;
    public String contact_ID;
    public String contact_image;
    public String contact_Name;
    /**
     * Starts as an empty list, so getContact_number returns non-null until setContact_number
     * stores a different reference, which may be null.
     */
    public ArrayList<ContactNumber> contact_number = new ArrayList<ContactNumber>();
    public String upid;
    /**
     * These flags are Boolean objects that default to false. A setter given null leaves null in
     * the field, which throws if it is unboxed into a boolean.
     */
    public Boolean status = false;
    public Boolean ABClick = false;
    public Boolean Select = false;
    public Boolean swipeAndPay = false;

    public Boolean getSwipeAndPay() {
        return swipeAndPay;
    }

    public void setSwipeAndPay(Boolean swipeAndPay) {
        this.swipeAndPay = swipeAndPay;
    }

    public String getUpid() {
        return upid;
    }

    public void setUpid(String upid) {
        this.upid = upid;
    }

    public Boolean getABClick() {
        return ABClick;
    }

    public void setABClick(Boolean ABClick) {
        this.ABClick = ABClick;
    }

    public Boolean getSelect() {
        return Select;
    }

    /**
     * The parameter is lowercase, so the plain assignment reaches the capitalised field without
     * needing this.
     */
    public void setSelect(Boolean select) {
        Select = select;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }


    public String getContact_ID() {
        return contact_ID;
    }
    public String getContact_image() {
        return contact_image;
    }
    public String getContact_Name() {
        return contact_Name;
    }
    public ArrayList<ContactNumber> getContact_number() {
        return contact_number;
    }

    public void setContact_ID(String contact_ID) {
        this.contact_ID = contact_ID;
    }
    public void setContact_image(String contact_image) {
        this.contact_image = contact_image;
    }
    public void setContact_Name(String contact_Name) {
        this.contact_Name = contact_Name;
    }
    public void setContact_number(ArrayList<ContactNumber> contact_number) {
        this.contact_number = contact_number;
    }

    public String getOtherUserName() {
        return otherUserName;
    }

    public void setOtherUserName(String otherUserName) {
        this.otherUserName = otherUserName;
    }
}
