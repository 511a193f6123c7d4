/*
 * Holds one system date as an unparsed string, null until setSystemDate is called.
 */
package kh.ipay.mobile.models.fixed_deposit;

public class EffectiveDateResponse {
    private String systemDate;

    public String getSystemDate() {
        return systemDate;
    }

    public void setSystemDate(String systemDate) {
        this.systemDate = systemDate;
    }
}
