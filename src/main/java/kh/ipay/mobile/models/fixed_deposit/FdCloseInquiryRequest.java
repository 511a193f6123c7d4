/*
 * Pairs an account number with a deposit reference string; both start null and change only through
 * the setters, with no checks.
 */
package kh.ipay.mobile.models.fixed_deposit;

public class FdCloseInquiryRequest {

    private String accountNumber;
    private String fdReference;

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getFdReference() {
        return fdReference;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setFdReference(String fdReference) {
        this.fdReference = fdReference;
    }
}
