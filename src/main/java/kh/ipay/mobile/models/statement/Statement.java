package kh.ipay.mobile.models.statement;

/**
 * One line of a mini statement, in the shape the server sends for bank.MiniStatement rows:
 * transactionType "C" (credit) or "D" (debit), transactionDate, currency, amount as text and the
 * description.
 */
public class Statement {

    private String transactionType;
    private String transactionDate;
    private String currency;
    private String amount;
    private String description;

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionType() {
        return transactionType;
    }
}
