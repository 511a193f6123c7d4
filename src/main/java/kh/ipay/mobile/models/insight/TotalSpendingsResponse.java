/*
 * Pairs the daily spending lists for the previous month and the current month. Both start null,
 * and the getters hand back the stored list itself, so a caller that modifies it changes this
 * object's contents.
 */
package kh.ipay.mobile.models.insight;

import java.util.ArrayList;

public class TotalSpendingsResponse {
    private ArrayList<DailySpending> previousMonthDailySpending;
    private ArrayList<DailySpending> thisMonthDailySpending;

    public TotalSpendingsResponse () {}

    public ArrayList<DailySpending> getPreviousMonthDailySpending() { return previousMonthDailySpending; }

    public void setPreviousMonthDailySpending(ArrayList<DailySpending> previousMonthDailySpending) { this.previousMonthDailySpending = previousMonthDailySpending; }

    public ArrayList<DailySpending> getThisMonthDailySpending() { return thisMonthDailySpending; }

    public void setThisMonthDailySpending(ArrayList<DailySpending> thisMonthDailySpending) { this.thisMonthDailySpending = thisMonthDailySpending; }

}
