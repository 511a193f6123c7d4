/*
 * Holds an outstanding balance as the amount remaining, its currency and a due date. All three are
 * kept as text, so the amount and date need parsing before arithmetic or date comparison.
 */
package kh.ipay.mobile.models.merchant;

public class BanhjiOutstanding {
    private String amountRemained;
    private String currency;
    private String dueDate;

    public String getAmountRemained() {
        return amountRemained;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setAmountRemained(String amountRemained) {
        this.amountRemained = amountRemained;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
