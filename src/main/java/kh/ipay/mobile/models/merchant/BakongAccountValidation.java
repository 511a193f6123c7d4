package kh.ipay.mobile.models.merchant;

/**
 * Request to check a Bakong wallet before paying into it. The amount and currency travel as text,
 * as the payment screen holds them.
 */
public class BakongAccountValidation {

    private String accountWelletId;
    private String transactionAmount;
    private String transactionCurrency;

    public void setAccountWelletId(String accountWelletId) {
        this.accountWelletId = accountWelletId;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public void setTransactionCurrency(String transactionCurrency) {
        this.transactionCurrency = transactionCurrency;
    }
}
