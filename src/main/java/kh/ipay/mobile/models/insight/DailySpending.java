/*
 * Holds one day's spending as a date and a sum, both plain text with no parsing or validation.
 */
package kh.ipay.mobile.models.insight;

public class DailySpending {
    private String date;
    private String sum;

    public DailySpending () {}

    public String getDate() { return date; }

    public void setDate(String date) { this.date = date; }

    public String getSum() { return sum; }

    public void setSum(String sum) { this.sum = sum; }

}
