/*
 * Holds one deposit as six String fields behind plain accessors, and implements Serializable so
 * instances can go through Java serialization.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class FixedDeposit implements Serializable {
    /**
     * amount is text, so a value like "500.00" is kept as given and any sum or comparison needs
     * parsing by the caller.
     */
    private String amount;
    private String arrangementID;
    private String currency;
    /**
     * hideAcount and plainAccount are independent fields; nothing here derives one from the other,
     * so each must be set on its own.
     */
    private String hideAcount;
    private String plainAccount;
    private String term;

    public String getAmount() {
        return amount;
    }

    public String getArrangementID() {
        return arrangementID;
    }

    public String getCurrency() {
        return currency;
    }

    public String getHideAcount() {
        return hideAcount;
    }

    public String getPlainAccount() {
        return plainAccount;
    }

    public String getTerm() {
        return term;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setArrangementID(String arrangementID) {
        this.arrangementID = arrangementID;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setHideAcount(String hideAcount) {
        this.hideAcount = hideAcount;
    }

    public void setPlainAccount(String plainAccount) {
        this.plainAccount = plainAccount;
    }

    public void setTerm(String term) {
        this.term = term;
    }
}
