/*
 * Carries one String, address_code, which is null until its setter is called.
 */
package kh.ipay.mobile.models.bank;

public class GetAddressRequest {
    private String address_code;


    public String getAddress_code() {
        return address_code;
    }

    public void setAddress_code(String address_code) {
        this.address_code = address_code;
    }
}
