/*
 * Plain holder of three text values, an hour range and a flag on whether a transaction is
 * possible, each set and read through paired accessors with no checks or parsing.
 */
package kh.ipay.mobile.models.payment;

public class FtExternalTImeChek {

    private String fromHour;
    private String isTxnPossible;
    private String toHour;

    public String getFromHour() {
        return fromHour;
    }

    public String getIsTxnPossible() {
        return isTxnPossible;
    }

    public String getToHour() {
        return toHour;
    }

    public void setFromHour(String fromHour) {
        this.fromHour = fromHour;
    }

    public void setIsTxnPossible(String isTxnPossible) {
        this.isTxnPossible = isTxnPossible;
    }

    public void setToHour(String toHour) {
        this.toHour = toHour;
    }
}
