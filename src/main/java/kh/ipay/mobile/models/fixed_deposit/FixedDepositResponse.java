/*
 * Mutable, Java-serializable record of one fixed deposit, with twenty-two string fields covering
 * identity, amounts and rate, dates, rollover and maturity settings, credit accounts and a close
 * flag. Nothing is parsed or checked, so dates, amounts and flags are returned exactly as set, and
 * each starts as null. Serialization works because every field is a String, which is itself
 * serializable. Adding a field of a non-serializable type would make writing an instance fail with
 * NotSerializableException.
 */
package kh.ipay.mobile.models.fixed_deposit;

import java.io.Serializable;

public class FixedDepositResponse implements Serializable {

    private String account;
    private String amount;
    private String channel;
    /**
     * A string, not a boolean, so callers must compare against whatever text was set; null means
     * it was never set.
     */
    private String closeApplicable;
    private String currency;
    private String customerName;
    private String fdReference;
    private String fdType;
    private String interestAfterTax;
    /**
     * Principal and interest have separate credit accounts, which may hold the same or different
     * numbers; nothing compares them.
     */
    private String interestCreditAccount;
    private String interestPayType;
    /**
     * interestRate and interestAfterTax are independent strings; the after-tax figure is not
     * computed here from the rate, amount or term.
     */
    private String interestRate;
    /**
     * The four date fields (start, value, maturity, renewal) share no format check or ordering
     * rule, so nothing here guarantees that maturity follows start.
     */
    private String maturityDate;
    private String maturityType;
    private String principalCreditAccount;
    private String renewalDate;
    /**
     * rollover and updateRolloverType are stored separately and never reconciled; setting one
     * leaves the other unchanged.
     */
    private String rollover;
    private String startDate;
    /**
     * term and termDesc mirror the two fields of FixedDepositTerms but are not linked to it; no
     * description is looked up from the term code.
     */
    private String term;
    private String termDesc;
    private String updateRolloverType;
    private String valueDate;

    public String getAccount() {
        return account;
    }

    public String getAmount() {
        return amount;
    }

    public String getChannel() {
        return channel;
    }

    public String getCloseApplicable() {
        return closeApplicable;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getFdReference() {
        return fdReference;
    }

    public String getFdType() {
        return fdType;
    }

    public String getInterestAfterTax() {
        return interestAfterTax;
    }

    public String getInterestCreditAccount() {
        return interestCreditAccount;
    }

    public String getInterestPayType() {
        return interestPayType;
    }

    public String getInterestRate() {
        return interestRate;
    }

    public String getMaturityDate() {
        return maturityDate;
    }

    public String getMaturityType() {
        return maturityType;
    }

    public String getPrincipalCreditAccount() {
        return principalCreditAccount;
    }

    public String getRenewalDate() {
        return renewalDate;
    }

    public String getRollover() {
        return rollover;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTerm() {
        return term;
    }

    public String getTermDesc() {
        return termDesc;
    }

    public String getUpdateRolloverType() {
        return updateRolloverType;
    }

    public String getValueDate() {
        return valueDate;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCloseApplicable(String closeApplicable) {
        this.closeApplicable = closeApplicable;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setFdReference(String fdReference) {
        this.fdReference = fdReference;
    }

    public void setFdType(String fdType) {
        this.fdType = fdType;
    }

    public void setInterestAfterTax(String interestAfterTax) {
        this.interestAfterTax = interestAfterTax;
    }

    public void setInterestCreditAccount(String interestCreditAccount) {
        this.interestCreditAccount = interestCreditAccount;
    }

    public void setInterestPayType(String interestPayType) {
        this.interestPayType = interestPayType;
    }

    public void setInterestRate(String interestRate) {
        this.interestRate = interestRate;
    }

    public void setMaturityDate(String maturityDate) {
        this.maturityDate = maturityDate;
    }

    public void setMaturityType(String maturityType) {
        this.maturityType = maturityType;
    }

    public void setPrincipalCreditAccount(String principalCreditAccount) {
        this.principalCreditAccount = principalCreditAccount;
    }

    public void setRenewalDate(String renewalDate) {
        this.renewalDate = renewalDate;
    }

    public void setRollover(String rollover) {
        this.rollover = rollover;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setTermDesc(String termDesc) {
        this.termDesc = termDesc;
    }

    public void setUpdateRolloverType(String updateRolloverType) {
        this.updateRolloverType = updateRolloverType;
    }

    public void setValueDate(String valueDate) {
        this.valueDate = valueDate;
    }
}
