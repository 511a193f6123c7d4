/*
 * Holds a single int account id used for a search. It reads 0 until set.
 */
package kh.ipay.mobile.models.profile;

public class CustomerSearch {
    private int customerIpayAccountId;

    public int getCustomerIpayAccountId() {
        return this.customerIpayAccountId;
    }

    public void setCustomerIpayAccountId(int customerIpayAccountId) {
        this.customerIpayAccountId = customerIpayAccountId;
    }
}
