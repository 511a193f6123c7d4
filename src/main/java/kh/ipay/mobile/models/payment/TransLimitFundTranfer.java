/*
 * Transaction-limit request variant for fund transfers: it inherits transaction type and currency
 * from TransLimitObj and adds channel, device id, payee bank id, payee mobile, payer and platform,
 * all plain strings.
 */
package kh.ipay.mobile.models.payment;

public class TransLimitFundTranfer extends TransLimitObj {
    /**
     * Fields are package-private and start null, so classes in this package can read or write them
     * directly without the accessors.
     */
    String channel;
    String deviceId;
    String payeeBankId;
    String payeeMobile;
    String payer;
    String platform;

    public String getChannel() {
        return this.channel;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getPayeeBankId() {
        return this.payeeBankId;
    }

    public String getPayeeMobile() {
        return this.payeeMobile;
    }

    public String getPayer() {
        return this.payer;
    }

    public String getPlatform() {
        return this.platform;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPayeeBankId(String payeeBankId) {
        this.payeeBankId = payeeBankId;
    }

    public void setPayeeMobile(String payeeMobile) {
        this.payeeMobile = payeeMobile;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
