/*
 * Pairs two lists of per-category spending, one for the previous month and one for the current
 * month. Neither list has an initial value, so both getters return null until the matching setter
 * is called, and callers should check for null before iterating.
 */
package kh.ipay.mobile.models.insight;

import java.util.ArrayList;

public class CategoryPaymentResponse {
    private ArrayList<CategorySpendings> previousMonthResponse;
    private ArrayList<CategorySpendings> thisMonthResponse;

    public CategoryPaymentResponse () {}

    public ArrayList<CategorySpendings> getPreviousMonthResponse() { return previousMonthResponse; }

    public void setPreviousMonthResponse(ArrayList<CategorySpendings> previousMonthResponse) { this.previousMonthResponse = previousMonthResponse; }

    public ArrayList<CategorySpendings> getThisMonthResponse() { return thisMonthResponse; }

    public void setThisMonthResponse(ArrayList<CategorySpendings> thisMonthResponse) { this.thisMonthResponse = thisMonthResponse; }

}
