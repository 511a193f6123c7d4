/*
 * Describes one split-bill entry: a creator id, payer and payee, a status, a name, a date, an
 * amount and currency, an int detail id and a reference string named fenroTecRef. Each value is
 * stored and returned unchanged.
 */
package kh.ipay.mobile.models.notification;

public class SplitBillNotification {
    private String fenroTecRef;
    private String creatorId;
    private String currencyType;
    private String date;
    /**
     * The only numeric field, so it defaults to 0 when unset while every other field defaults to
     * null.
     */
    private int detailId;
    private String name;
    private String payee;
    private String payer;
    private String status;
    /**
     * Kept as a String, like the date, so summing entries means parsing each value first; nothing
     * here checks its format.
     */
    private String txnAmount;

    public String getFenroTecRef() {
        return fenroTecRef;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getDate() {
        return date;
    }

    public int getDetailId() {
        return detailId;
    }

    public String getName() {
        return name;
    }

    public String getPayee() {
        return payee;
    }

    public String getPayer() {
        return payer;
    }

    public String getStatus() {
        return status;
    }

    public String getTxnAmount() {
        return txnAmount;
    }

    public void setFenroTecRef(String fenroTecRef) {
        this.fenroTecRef = fenroTecRef;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDetailId(int detailId) {
        this.detailId = detailId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTxnAmount(String txnAmount) {
        this.txnAmount = txnAmount;
    }
}
