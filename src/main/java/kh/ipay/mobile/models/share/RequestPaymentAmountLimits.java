package kh.ipay.mobile.models.share;

/**
 * The smallest and largest amount a payment request may ask for, as text.
 */
public class RequestPaymentAmountLimits {

    private String minimum;
    private String maximum;

    public String getMaximum() {
        return maximum;
    }

    public String getMinimum() {
        return minimum;
    }
}
