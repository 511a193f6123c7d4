/*
 * Holds one product as an int id plus loanCode and name strings behind plain accessors, and
 * implements Serializable.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class LoanProduct implements Serializable {
    /**
     * id is a primitive int and reads 0 until set.
     */
    private int id;
    private String loanCode;
    private String name;

    public int getId() {
        return id;
    }

    public String getLoanCode() {
        return loanCode;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLoanCode(String loanCode) {
        this.loanCode = loanCode;
    }

    public void setName(String name) {
        this.name = name;
    }
}
