/*
 * Holds one loan as six String fields, each read and written through a plain accessor with no
 * validation, and implements Serializable for Java serialization.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class Loan implements Serializable {
    private String aa;
    /**
     * amount and loanBalance are separate strings and neither is computed from the other, so a
     * caller updating one must decide whether the other changes.
     */
    private String amount;
    /**
     * The due date is text with no format check.
     */
    private String installmentDueDate;
    private String loanBalance;
    private String loanCurrency;
    private String loanId;

    public String getAa() {
        return aa;
    }

    public String getAmount() {
        return amount;
    }

    public String getInstallmentDueDate() {
        return installmentDueDate;
    }

    public String getLoanBalance() {
        return loanBalance;
    }

    public String getLoanCurrency() {
        return loanCurrency;
    }

    public String getLoanId() {
        return loanId;
    }

    public void setAa(String aa) {
        this.aa = aa;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setInstallmentDueDate(String installmentDueDate) {
        this.installmentDueDate = installmentDueDate;
    }

    public void setLoanBalance(String loanBalance) {
        this.loanBalance = loanBalance;
    }

    public void setLoanCurrency(String loanCurrency) {
        this.loanCurrency = loanCurrency;
    }

    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }
}
