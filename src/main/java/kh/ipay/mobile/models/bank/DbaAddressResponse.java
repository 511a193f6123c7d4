/*
 * Carries a list of DBAAddressData entries with a numeric response code and a message, each behind
 * a plain getter and setter.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;
import java.util.ArrayList;

public class DbaAddressResponse implements Serializable {
    private ArrayList<DBAAddressData> listAddress;
    private int responseCode;
    private String responseMsg;

    /**
     * Returns the stored ArrayList itself, not a copy, so a caller's changes to it show up in this
     * object; it is null until set.
     */
    public ArrayList<DBAAddressData> getListAddress() {
        return listAddress;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setListAddress(ArrayList<DBAAddressData> listAddress) {
        this.listAddress = listAddress;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }
}
