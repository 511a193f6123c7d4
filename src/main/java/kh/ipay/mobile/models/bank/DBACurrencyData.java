/*
 * Pairs a currency with its DBA status, both as Strings, in a serializable holder;
 * DBAAccDetailsResponse keeps a list of these.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class DBACurrencyData implements Serializable {
    private String currency;
    private String dbaStatus;

    public String getCurrency() {
        return currency;
    }

    public String getDbaStatus() {
        return dbaStatus;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDbaStatus(String dbaStatus) {
        this.dbaStatus = dbaStatus;
    }
}
