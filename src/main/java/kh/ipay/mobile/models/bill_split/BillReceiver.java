/*
 * Serializable record for the participant on the receiving side of a bill, which BillDetail holds
 * as receivedOwner. It keeps a contribution amount, currency, status, two timestamps and int ids.
 * Accessors only read or replace fields and accept any value without checks.
 */
package kh.ipay.mobile.models.bill_split;

import java.io.Serializable;

public class BillReceiver implements Serializable {
    private String fenroTecCustomerReference;
    /**
     * String amount, matching BillParticipantDetails, so the two can be compared as text without
     * parsing. Text comparison, however, treats "5" and "5.00" as different.
     */
    private String contributionAmount;
    private String createdDate;
    private String currencyType;
    private int id;
    /**
     * Int fields default to 0, so an unset participantId cannot be told apart from a real id of 0.
     */
    private int participantId;
    private String status;
    /**
     * Both dates are unvalidated strings. An unset value is null, not empty.
     */
    private String updatedDate;

    public String getFenroTecCustomerReference() {
        return fenroTecCustomerReference;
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

    public String getStatus() {
        return status;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setFenroTecCustomerReference(String fenroTecCustomerReference) {
        this.fenroTecCustomerReference = fenroTecCustomerReference;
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

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }
}
