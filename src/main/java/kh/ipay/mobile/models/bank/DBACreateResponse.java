package kh.ipay.mobile.models.bank;

/**
 * Answer to a digital bank account application. response_code "000" means it was accepted;
 * otherwise response_msg says why not.
 */
public class DBACreateResponse {
    private String response_code;
    private String response_msg;

    public String getResponse_code() {
        return response_code;
    }

    public String getResponse_msg() {
        return response_msg;
    }
}
