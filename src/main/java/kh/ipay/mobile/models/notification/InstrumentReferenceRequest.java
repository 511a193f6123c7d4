/*
 * Carries a single instrument reference string, stored and returned as given, and null until set.
 */
package kh.ipay.mobile.models.notification;

public class InstrumentReferenceRequest {
    private String instrumentReference;

    public String getInstrumentReference() {
        return instrumentReference;
    }

    public void setInstrumentReference(String instrumentReference) {
        this.instrumentReference = instrumentReference;
    }
}
