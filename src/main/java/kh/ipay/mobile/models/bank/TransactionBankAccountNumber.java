package kh.ipay.mobile.models.bank;

/**
 * Bank account number behind a transaction's counterparty.
 */
public class TransactionBankAccountNumber {
    private String bankAccount;

    public String getBankAccount() {
        return bankAccount;
    }
}
