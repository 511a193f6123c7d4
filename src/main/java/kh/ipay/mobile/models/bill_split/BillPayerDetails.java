package kh.ipay.mobile.models.bill_split;

/**
 * Entries of the fenroTecCustomerInfos list in FenroTecParticipant; both values are plain
 * strings stored unchecked.
 */
public class BillPayerDetails {
    private String contributeAmount;
    private String upId;

    public String getContributeAmount() {
        return contributeAmount;
    }

    public String getUpid() {
        return upId;
    }

    public void setContributeAmount(String contributeAmount) {
        this.contributeAmount = contributeAmount;
    }

    public void setUpid(String upid) {
        this.upId = upid;
    }
}
