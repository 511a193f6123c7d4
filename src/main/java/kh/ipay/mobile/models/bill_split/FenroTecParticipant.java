/*
 * Outgoing description of a split bill: who created it, its name, image, share type, currency,
 * head count and total, plus a list of per-payer entries. A caller typically fills the scalar
 * fields with setters and adds BillPayerDetails entries to the list that getFenroTecCustomerInfos
 * returns.
 */
package kh.ipay.mobile.models.bill_split;

import java.util.ArrayList;

/**
 * Not Serializable. Counts and amounts are strings, and noOfSharedPeople is never compared with
 * the size of fenroTecCustomerInfos.
 */
public class FenroTecParticipant {
    private String billCreatorUpId;
    private String billImagePath;
    private String billName;
    private String billSharedType;
    private String currencyType;
    private String noOfSharedPeople;
    /**
     * Spelled totalBillAmount here, while BillOwner and SentBill use totalBillAmout. Code that
     * copies values between them must use each class's own accessor.
     */
    private String totalBillAmount;
    /**
     * Starts as an empty list, so the getter never returns null unless setFenroTecCustomerInfos is
     * later passed null. The field has package access, so other classes in bill_split can read or
     * replace it directly.
     */
    ArrayList<BillPayerDetails> fenroTecCustomerInfos = new ArrayList<>();
    public String getBillCreatorUpId() {
        return billCreatorUpId;
    }

    public String getBillImagePath() {
        return billImagePath;
    }

    public String getBillName() {
        return billName;
    }

    public String getBillSharedType() {
        return billSharedType;
    }


    /**
     * Returns the live list, so entries added through this reference become part of this object.
     */
    public ArrayList<BillPayerDetails> getFenroTecCustomerInfos() {
        return fenroTecCustomerInfos;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getNoOfSharedPeople() {
        return noOfSharedPeople;
    }

    public String getTotalBillAmount() {
        return totalBillAmount;
    }

    public void setBillCreatorUpId(String billCreatorUpId) {
        this.billCreatorUpId = billCreatorUpId;
    }

    public void setBillImagePath(String billImagePath) {
        this.billImagePath = billImagePath;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public void setBillSharedType(String billSharedType) {
        this.billSharedType = billSharedType;
    }

    /**
     * Replaces the whole list instead of merging into it. Entries added earlier through the old
     * reference are no longer part of this object.
     */
    public void setFenroTecCustomerInfos(ArrayList<BillPayerDetails> fenroTecCustomerInfos) {
        this.fenroTecCustomerInfos = fenroTecCustomerInfos;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setNoOfSharedPeople(String noOfSharedPeople) {
        this.noOfSharedPeople = noOfSharedPeople;
    }

    public void setTotalBillAmount(String totalBillAmount) {
        this.totalBillAmount = totalBillAmount;
    }
}
