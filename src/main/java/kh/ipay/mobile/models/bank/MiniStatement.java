package kh.ipay.mobile.models.bank;

/**
 * One line of a savings scheme mini statement. transactionType is "C" for a credit and "D"
 * for a debit; transactionDate is dd-MM-yyyy.
 */
public class MiniStatement {
    private String transactionType;
    private String transactionDate;
    private String currency;
    private String amount;
    private String description;

    public String getTransactionType() {
        return transactionType;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }
}
