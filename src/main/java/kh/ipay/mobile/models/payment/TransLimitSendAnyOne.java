/*
 * Limit-request variant carrying a payee mobile and a payer on top of the inherited transaction
 * type and currency.
 */
package kh.ipay.mobile.models.payment;

public class TransLimitSendAnyOne extends TransLimitObj {
    String payeeMobile;
    String payer;

    public String getPayeeMobile() {
        return this.payeeMobile;
    }

    public String getPayer() {
        return this.payer;
    }

    public void setPayeeMobile(String payeeMobile) {
        this.payeeMobile = payeeMobile;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }
}
