/*
 * Request for an outstanding bill lookup, keyed by a bill code, a currency and a utility merchant
 * id. All three are strings kept as given, with no check that any of them is present.
 */
package kh.ipay.mobile.models.bill24;

public class Bill24OutstandingRequest {

    private String billCode, currency, utilityMerchantId;

    public String getBillCode() {
        return billCode;
    }

    public String getCurrency() {
        return currency;
    }

    public String getUtilityMerchantId() {
        return utilityMerchantId;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setUtilityMerchantId(String utilityMerchantId) {
        this.utilityMerchantId = utilityMerchantId;
    }
}
