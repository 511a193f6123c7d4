/*
 * Read-only view of a bill received by the current participant: the creator's name, the bill name,
 * the participant's contribution, currency, status, date and ids, all held as strings. Setters
 * store values as given, and getters return them unchanged. It carries no image path, phone,
 * participant id or comment, unlike BillParticipantDetails.
 */
package kh.ipay.mobile.models.bill_split;

/**
 * Not Serializable, unlike SentBill. Every field, including id and fenroTecId, is a string, where
 * BillParticipantDetails uses ints for the same ids.
 */
public class ReceivedBill {
    private String billCreatorName;
    private String billName;
    /**
     * Shares this reference with BillParticipantDetails and BillReceiver, so matching across those
     * records is a string equality check.
     */
    private String fenroTecCustomerReference;
    private String fenroTecId;
    /**
     * Kept as text, so summing contributions requires parsing each value first.
     */
    private String contributionAmount;
    private String createdDate;
    private String currencyType;
    private String id;
    /**
     * Free text compared exactly. Nothing here limits it to a fixed set of values.
     */
    private String status;

    public String getBillCreatorName() {
        return billCreatorName;
    }

    public String getBillName() {
        return billName;
    }

    public String getFenroTecCustomerReference() {
        return fenroTecCustomerReference;
    }

    /**
     * Because the value is a string, sorting by it is lexical: "10" sorts before "9". Numeric
     * order needs Integer.parseInt first, which throws on non-digit text or null.
     */
    public String getFenroTecId() {
        return fenroTecId;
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

    /**
     * Comparing this with BillParticipantDetails.getId(), which is an int, needs a conversion,
     * e.g. String.valueOf(7) equals "7".
     */
    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setBillCreatorName(String billCreatorName) {
        this.billCreatorName = billCreatorName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public void setFenroTecCustomerReference(String fenroTecCustomerReference) {
        this.fenroTecCustomerReference = fenroTecCustomerReference;
    }

    public void setFenroTecId(String fenroTecId) {
        this.fenroTecId = fenroTecId;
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

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
