/*
 * Holds one category label with its spending sum. The sum is kept as text, so it must be parsed
 * before summing or charting.
 */
package kh.ipay.mobile.models.insight;

public class CategorySpendings {
    private String category;
    private String sum;

    public CategorySpendings () {}

    public String getCategory() { return category; }

    public void setCategory(String category) { this.category = category; }

    public String getSum() { return sum; }

    public void setSum(String sum) { this.sum = sum; }
}
