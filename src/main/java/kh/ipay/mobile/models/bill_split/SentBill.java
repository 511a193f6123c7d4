/*
 * Serializable summary of a bill the user created and sent out. It holds the creator, name, image,
 * comment, currency, total, status, date and id as strings, plus a list of participant names.
 * Accessors read or overwrite fields without checks. The list getter returns the stored reference,
 * so callers can modify it directly.
 */
package kh.ipay.mobile.models.bill_split;

import java.io.Serializable;
import java.util.ArrayList;

public class SentBill implements Serializable {
    /**
     * String here, while BillOwner stores billCreatorId as an int. Converting "42" with
     * Integer.parseInt gives 42, and empty or null input throws.
     */
    private String billCreatorId;
    private String billCreatorName;
    private String billImagePath;
    private String billName;
    private String comment;
    private String createdDate;
    private String currencyType;
    private String id;
    /**
     * Holds display names only, with no ids or amounts. It stays null until setNames is called.
     */
    private ArrayList<String> names;
    private String status;
    private String totalBillAmout;

    public String getBillCreatorId() {
        return billCreatorId;
    }

    public String getBillCreatorName() {
        return billCreatorName;
    }

    public String getBillImagePath() {
        return billImagePath;
    }

    public String getBillName() {
        return billName;
    }

    public String getComment() {
        return comment;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored list, or null if it was never set. Edits made through the returned
     * reference change this object.
     */
    public ArrayList<String> getNames() {
        return names;
    }

    public String getStatus() {
        return status;
    }

    public String getTotalBillAmout() {
        return totalBillAmout;
    }

    public void setBillCreatorId(String billCreatorId) {
        this.billCreatorId = billCreatorId;
    }

    public void setBillCreatorName(String billCreatorName) {
        this.billCreatorName = billCreatorName;
    }

    public void setBillImagePath(String billImagePath) {
        this.billImagePath = billImagePath;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * This is the only mutator for currencyType, so callers must use the name setCurrencyTypel. No
     * method named setCurrencyType exists in this class.
     */
    public void setCurrencyTypel(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Stores the total as given, with no parsing. The name keeps the totalBillAmout spelling used
     * by BillOwner.
     */
    public void setTotalBillAmout(String totalBillAmout) {
        this.totalBillAmout = totalBillAmout;
    }
}
