package kh.ipay.mobile.models.bank;

/**
 * One line of a bank account statement. date is yyyyMMdd, and sing is the sign of the entry:
 * "C" for a credit, "D" for a debit.
 */
public class BankAccountTransaction {
    private String amount;
    private String currency;
    private String date;
    private String description;
    private String sing;

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getSing() {
        return sing;
    }
}
