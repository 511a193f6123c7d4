/*
 * Holds nine string fields describing a payment: amount, currency type, name, branch, type, logo
 * data, an instrument reference and a upid. Each field is exposed through a getter and setter with
 * no conversion or validation, and every field stays null until its setter runs. Because the
 * amount is kept as text, any arithmetic or comparison needs the caller to parse it together with
 * txnCurrencyType.
 */
package kh.ipay.mobile.models.merchant;

public class PaymentInfoResponse {

    private String amount;
    private String branch;
    private String instrumentReference;
    /**
     * The logo and logoImagePath fields are set independently; nothing here derives one from the
     * other.
     */
    private String logo;
    private String logoImagePath;
    private String name;
    private String txnCurrencyType;
    private String type;
    private String upid;


    public String getAmount() {
        return amount;
    }

    public String getBranch() {
        return branch;
    }

    public String getInstrumentReference() {
        return instrumentReference;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoImagePath() {
        return logoImagePath;
    }

    public String getName() {
        return name;
    }

    public String getTxnCurrencyType() {
        return txnCurrencyType;
    }

    public String getType() {
        return type;
    }

    public String getUpid() {
        return upid;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setInstrumentReference(String instrumentReference) {
        this.instrumentReference = instrumentReference;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoImagePath(String logoImagePath) {
        this.logoImagePath = logoImagePath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTxnCurrencyType(String txnCurrencyType) {
        this.txnCurrencyType = txnCurrencyType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpid(String upid) {
        this.upid = upid;
    }
}
