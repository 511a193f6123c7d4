/*
 * Serializable data record for the person who created a bill: the bill's name, image path,
 * comment, currency, total, status and timestamps, plus numeric ids. It stores strings and ints
 * unparsed. Getters return the fields as set, and setters overwrite them with no checks, so any
 * value, null included, is accepted. Because no serialVersionUID is declared, Java derives one
 * from the class members, so adding, removing or retyping a field changes it and earlier
 * serialized instances no longer match.
 */
package kh.ipay.mobile.models.bill_split;

import java.io.Serializable;

public class BillOwner implements Serializable {
    /**
     * An int here, while SentBill keeps billCreatorId as a String. Moving a value across means
     * parsing, e.g. Integer.parseInt("42") gives 42, and a non-digit string throws
     * NumberFormatException.
     */
    private int billCreatorId;
    private String billCreatorName;
    private String billImagePath;
    private String billName;
    private String comment;
    private String createdDate;
    private String currencyType;
    /**
     * Primitive int, so a record that was never given an id reads 0 rather than null.
     */
    private int id;
    private String status;
    /**
     * The total is stored as a string, and nothing here parses or rounds it. Arithmetic needs a
     * conversion first, such as new BigDecimal("12.50").
     */
    private String totalBillAmout;
    private String upId;
    /**
     * Both timestamps are opaque strings. Their format is not checked, so ordering them as text
     * only matches time order if every value uses one fixed-width layout.
     */
    private String updatedDate;

    public int getBillCreatorId() {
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

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getTotalBillAmout() {
        return totalBillAmout;
    }

    public String getUpId() {
        return upId;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setBillCreatorId(int billCreatorId) {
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

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTotalBillAmout(String totalBillAmout) {
        this.totalBillAmout = totalBillAmout;
    }

    public void setUpId(String upId) {
        this.upId = upId;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }
}
