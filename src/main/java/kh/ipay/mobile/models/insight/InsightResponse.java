/*
 * Bundles spending insight data in three parts: merchant spending and utility bill spending, each
 * split by category for the previous and current month, and daily spending totals for the same two
 * months. All three start null and are set independently, so any of them may be absent when read.
 */
package kh.ipay.mobile.models.insight;

public class InsightResponse {
    private CategoryPaymentResponse merchantSpendingResponse;
    private CategoryPaymentResponse utilityBillPaymentResponse;
    private TotalSpendingsResponse dailySpendingsResponse;

    public InsightResponse (){}

    public TotalSpendingsResponse getDailySpendingsResponse() {
        return dailySpendingsResponse;
    }

    public void setDailySpendingsResponse(TotalSpendingsResponse dailySpendingsResponse) {
        this.dailySpendingsResponse = dailySpendingsResponse;
    }

    public CategoryPaymentResponse getMerchantSpendingResponse() {
        return merchantSpendingResponse;
    }

    public void setMerchantSpendingResponse(CategoryPaymentResponse merchantSpendingResponse) {
        this.merchantSpendingResponse = merchantSpendingResponse;
    }

    public CategoryPaymentResponse getUtilityBillPaymentResponse() {
        return utilityBillPaymentResponse;
    }

    public void setUtilityBillPaymentResponse(CategoryPaymentResponse utilityBillPaymentResponse) {
        this.utilityBillPaymentResponse = utilityBillPaymentResponse;
    }
}
