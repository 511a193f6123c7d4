package kh.ipay.mobile.models.payment;

/**
 * Limit query for paying a merchant or another iPay customer, identified by payer and payee UPID.
 */
public class TransLimitCusMerchant extends TransLimitObj {
    String payee;
    String payer;

    public String getPayee() {
        return this.payee;
    }

    public String getPayer() {
        return this.payer;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }
}
