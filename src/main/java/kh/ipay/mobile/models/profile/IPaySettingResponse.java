/*
 * Represents one setting as a numeric id plus a key and a value, both strings. Callers must parse
 * the value themselves, because it is stored exactly as received.
 */
package kh.ipay.mobile.models.profile;

public class IPaySettingResponse {
    private int id;
    private String ipaySettingKey;
    private String ipaySettingValue;

    public int getId() {
        return id;
    }

    public String getIpaySettingKey() {
        return ipaySettingKey;
    }

    public String getIpaySettingValue() {
        return ipaySettingValue;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIpaySettingKey(String ipaySettingKey) {
        this.ipaySettingKey = ipaySettingKey;
    }

    public void setIpaySettingValue(String ipaySettingValue) {
        this.ipaySettingValue = ipaySettingValue;
    }
}
