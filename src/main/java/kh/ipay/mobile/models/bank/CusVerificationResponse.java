/*
 * Holds one String, newCustomer, whose value this class does not interpret; it is null until set.
 */
package kh.ipay.mobile.models.bank;

public class CusVerificationResponse {
    private String newCustomer;

    public String getNewCustomer() {
        return newCustomer;
    }

    public void setNewCustomer(String newCustomer) {
        this.newCustomer = newCustomer;
    }
}
