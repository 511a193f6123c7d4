package kh.ipay.mobile.models.bank;

import java.io.Serializable;

/**
 * One entry of the digital bank account business type, occupation or introducer type lists:
 * the code sent to the server and the description shown in the spinner.
 */
public class DBAJobData implements Serializable {
    private String code;
    private String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
