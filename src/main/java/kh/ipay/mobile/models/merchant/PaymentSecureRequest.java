package kh.ipay.mobile.models.merchant;

/**
 * Wrapper sent to the secure payment endpoints: content is the payment request as JSON, encrypted
 * by the app's security helper.
 */
public class PaymentSecureRequest {

    private String content;

    public void setContent(String content) {
        this.content = content;
    }
}
