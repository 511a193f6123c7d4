/*
 * Holds five limit values as strings: maximum daily amount, maximum and minimum per-transaction
 * amount, total available amount and total daily transaction. Fields and accessors keep snake_case
 * names; nothing here parses the values, checks that the minimum is below the maximum, or derives
 * the available total from the others.
 */
package kh.ipay.mobile.models.payment;

public class TransactionLimits {
    /**
     * Because the values are strings, callers must parse them before comparing; a lexical
     * comparison would rank "900" above "1000".
     */
    private String max_daily_transaction_amount;
    private String max_per_transaction_amount;
    private String min_per_transaction_amount;
    private String total_available_amount;
    private String total_daily_transaction;

    public String getMax_daily_transaction_amount() {
        return this.max_daily_transaction_amount;
    }

    public String getMax_per_transaction_amount() {
        return this.max_per_transaction_amount;
    }

    public String getMin_per_transaction_amount() {
        return this.min_per_transaction_amount;
    }

    public String getTotal_available_amount() {
        return this.total_available_amount;
    }

    public String getTotal_daily_transaction() {
        return this.total_daily_transaction;
    }

    public void setMax_daily_transaction_amount(String max_daily_transaction_amount) {
        this.max_daily_transaction_amount = max_daily_transaction_amount;
    }

    public void setMax_per_transaction_amount(String max_per_transaction_amount) {
        this.max_per_transaction_amount = max_per_transaction_amount;
    }

    public void setMin_per_transaction_amount(String min_per_transaction_amount) {
        this.min_per_transaction_amount = min_per_transaction_amount;
    }

    public void setTotal_available_amount(String total_available_amount) {
        this.total_available_amount = total_available_amount;
    }

    public void setTotal_daily_transaction(String total_daily_transaction) {
        this.total_daily_transaction = total_daily_transaction;
    }
}
