/*
 * Limit-request variant keyed by an instrument reference and a payer, adding both strings to the
 * type and currency inherited from TransLimitObj.
 */
package kh.ipay.mobile.models.payment;

public class TransLimitInstrument extends TransLimitObj {
    String instrumentReference;
    String payer;

    public String getInstrumentReference() {
        return this.instrumentReference;
    }

    public String getPayer() {
        return this.payer;
    }

    public void setInstrumentReference(String instrumentReference) {
        this.instrumentReference = instrumentReference;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }
}
