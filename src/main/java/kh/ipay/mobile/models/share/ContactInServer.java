/*
 * Carries one contact record with every value held as a String, including status and swipeAndPay,
 * which Contact keeps as Boolean. No conversion between the two classes happens here.
 */
package kh.ipay.mobile.models.share;

public class ContactInServer {
    public String name;
    public String contact;
    public String upid;
    public String status;
    public String swipeAndPay;

    public String getOtherUserName() {
        return otherUserName;
    }

    /**
     * Unlike the other fields, this one is private, so only the two accessors around it can reach
     * it.
     */
    private String otherUserName;

    public void setOtherUserName(String otherUserName) {
        this.otherUserName = otherUserName;
    }

    public String getSwipeAndPay() {
        return swipeAndPay;
    }

    public void setSwipeAndPay(String swipeAndPay) {
        this.swipeAndPay = swipeAndPay;
    }

    public String getUpid() {
        return upid;
    }
    public void setUpid(String upid) {
        this.upid = upid;
    }


    /**
     * The empty public constructor leaves every field null.
     */
    public ContactInServer() {
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
