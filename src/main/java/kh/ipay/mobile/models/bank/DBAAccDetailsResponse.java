/*
 * Groups a KYC status string with a list of DBAUserDetails entries and a list of DBACurrencyData
 * entries, each of the latter pairing one currency with a status.
 */
package kh.ipay.mobile.models.bank;

import java.util.ArrayList;

public class DBAAccDetailsResponse {
    private String kycStatus;

    private ArrayList<DBAUserDetails> dbaCustomerResponse;

    /**
     * The getter returns this same list, not a copy, and it is null until setCurencyList is
     * called.
     */
    private ArrayList<DBACurrencyData> curencyList;

    public String getKycStatus() {
        return kycStatus;
    }

    public ArrayList<DBAUserDetails> getDbaCustomerResponse() {
        return dbaCustomerResponse;
    }

    public ArrayList<DBACurrencyData> getCurencyList() {
        return curencyList;
    }

    public void setCurencyList(ArrayList<DBACurrencyData> curencyList) {
        this.curencyList = curencyList;
    }

    public void setDbaCustomerResponse(ArrayList<DBAUserDetails> dbaCustomerResponse) {
        this.dbaCustomerResponse = dbaCustomerResponse;
    }

    public void setKycStatus(String kycStatus) {
        this.kycStatus = kycStatus;
    }
}
