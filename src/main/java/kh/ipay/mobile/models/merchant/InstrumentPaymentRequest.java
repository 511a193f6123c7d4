/*
 * Extends the common payment request with a single instrument reference. The constructor passes
 * the given common request to the parent, and the reference is added afterwards through its
 * setter.
 */
package kh.ipay.mobile.models.merchant;

public class InstrumentPaymentRequest extends PaymentCommonRequest {

    private String instrumentReference;

    public InstrumentPaymentRequest(PaymentCommonRequest commonRequest) {
        super(commonRequest);
    }

    public String getInstrumentReference() {
        return instrumentReference;
    }

    public void setInstrumentReference(String instrumentReference) {
        this.instrumentReference = instrumentReference;
    }
}
