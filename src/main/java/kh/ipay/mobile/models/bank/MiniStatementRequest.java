package kh.ipay.mobile.models.bank;

/**
 * Asks for the mini statement of one account.
 */
public class MiniStatementRequest {
    private String accountNumber;

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
