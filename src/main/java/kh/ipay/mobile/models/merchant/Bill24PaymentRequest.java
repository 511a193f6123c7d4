/*
 * Extends the utility payment request with a fee amount, which is kept as text. The constructor
 * hands the shared common request straight to the parent constructor.
 */
package kh.ipay.mobile.models.merchant;

public class Bill24PaymentRequest extends UtilityPaymentRequest {
    private String paymentTokenn;
    private String feeAmount;

    public Bill24PaymentRequest(PaymentCommonRequest commonRequest) {
        super(commonRequest);
    }

    public String getFeeAmount() {
        return feeAmount;
    }

    public void setFeeAmount(String feeAmount) {
        this.feeAmount = feeAmount;
    }
}
