/*
 * Holds one phone number with its name and per-number flags. It is Serializable so it can travel
 * inside the number list of Contact.
 */
package kh.ipay.mobile.models.share;

import java.io.Serializable;

public class ContactNumber implements Serializable {
    private String contactNumber;
    private String name;
    public Boolean swipeAndPay=false;
    public String upid;
    /**
     * These flags start false, but the setters accept null, so the getters can return null.
     */
    public   Boolean status =false;
    /**
     * This field is exposed through getChecked and setChecked rather than through accessors named
     * after the field.
     */
    public Boolean isChecked = false;

    public Boolean getChecked() {
        return isChecked;
    }

    public void setChecked(Boolean checked) {
        isChecked = checked;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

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

    public ContactNumber(String contactNumber, String name) {
        this.contactNumber = contactNumber;
        this.name = name;
    }
    /**
     * Leaves contactNumber and name null, whereas the two-argument constructor above sets both at
     * once.
     */
    public ContactNumber() {}

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
