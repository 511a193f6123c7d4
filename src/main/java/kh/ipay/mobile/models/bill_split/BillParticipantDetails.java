/*
 * Serializable record for one participant's entry in a bill. It pairs the bill's own details
 * (name, creator, image, comment) with that participant's share, currency, status, phone and ids.
 * BillDetail carries a list of these. Every accessor simply reads or overwrites one field, with no
 * parsing or validation, so amounts and dates remain whatever strings were supplied.
 */
package kh.ipay.mobile.models.bill_split;

import java.io.Serializable;

public class BillParticipantDetails implements Serializable {
    private String billCreatorName;
    private String billImagePath;
    private String billName;
    /**
     * The same reference field also appears in BillReceiver and ReceivedBill, which lets one
     * participant entry be matched against those records by string equality.
     */
    private String fenroTecCustomerReference;
    /**
     * fenroTecId, id and participantId are ints that default to 0 when absent; ReceivedBill keeps
     * the same ids as strings.
     */
    private int fenroTecId;
    private String comment;
    /**
     * The share is a string, so a total across participants needs each value parsed first. For
     * example, "10.50" and "4.25" parse to 14.75 as BigDecimal, while adding them as strings would
     * concatenate them.
     */
    private String contributionAmount;
    private String createdDate;
    private String currencyType;
    private int id;
    /**
     * Stored independently of id. Nothing here ties the two together, so a caller must set each
     * one explicitly.
     */
    private int participantId;
    private String participantName;
    /**
     * Kept exactly as given, with no normalisation, so "+855 12 345 678" and "85512345678" compare
     * as different strings.
     */
    private String phone;
    /**
     * Free-form text with no fixed set of allowed values in this class. Comparisons on it are
     * exact and case-sensitive.
     */
    private String status;

    public String getBillCreatorName() {
        return billCreatorName;
    }

    public String getBillImagePath() {
        return billImagePath;
    }

    public String getBillName() {
        return billName;
    }

    public String getFenroTecCustomerReference() {
        return fenroTecCustomerReference;
    }

    public int getFenroTecId() {
        return fenroTecId;
    }

    public String getComment() {
        return comment;
    }

    public String getContributionAmount() {
        return contributionAmount;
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

    public int getParticipantId() {
        return participantId;
    }

    public String getParticipantName() {
        return participantName;
    }

    public String getPhone() {
        return phone;
    }

    public String getStatus() {
        return status;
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

    public void setFenroTecCustomerReference(String fenroTecCustomerReference) {
        this.fenroTecCustomerReference = fenroTecCustomerReference;
    }

    public void setFenroTecId(int fenroTecId) {
        this.fenroTecId = fenroTecId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setContributionAmount(String contributionAmount) {
        this.contributionAmount = contributionAmount;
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

    public void setParticipantId(int participantId) {
        this.participantId = participantId;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
