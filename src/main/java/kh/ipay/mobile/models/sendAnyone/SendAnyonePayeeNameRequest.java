/*
 * Holds what is known about a payee: a name, an id called payeeUpid, and two string flags named
 * isAttemptExceed and isPayeeIpayCustomer. Each field has a plain getter and setter.
 */
package kh.ipay.mobile.models.sendAnyone;

public class SendAnyonePayeeNameRequest {
    /**
     * Both flags are strings rather than booleans, and nothing here limits which values they can
     * hold.
     */
    private String isAttemptExceed;
    private String isPayeeIpayCustomer;
    private String payeeName;
    private String payeeUpid;

    public String getIsAttemptExceed() {
        return isAttemptExceed;
    }

    public String getIsPayeeIpayCustomer() {
        return isPayeeIpayCustomer;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public String getPayeeUpid() {
        return payeeUpid;
    }

    public void setIsAttemptExceed(String isAttemptExceed) {
        this.isAttemptExceed = isAttemptExceed;
    }

    public void setIsPayeeIpayCustomer(String isPayeeIpayCustomer) {
        this.isPayeeIpayCustomer = isPayeeIpayCustomer;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public void setPayeeUpid(String payeeUpid) {
        this.payeeUpid = payeeUpid;
    }
}
