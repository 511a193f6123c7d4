/*
 * Pairs an address code with a name, both Strings; being Serializable with no serialVersionUID,
 * its stream id is derived from the class shape, so field changes break earlier serialized copies.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class DBAAddressData implements Serializable {
    private String address_code;
    private String address_name;

    public String getAddress_code() {
        return address_code;
    }

    public String getAddress_name() {
        return address_name;
    }

    public void setAddress_code(String address_code) {
        this.address_code = address_code;
    }

    public void setAddress_name(String address_name) {
        this.address_name = address_name;
    }
}
