/*
 * Mutable request of eleven strings describing a new deposit: the payer, amount and currency,
 * effective date, term, maturity and interest-pay choices, the accounts to credit, and a device id
 * and option. No field is validated or parsed. Callers either fill it field by field after the
 * no-argument constructor, or use the nine-argument constructor and then set deviceId and option
 * separately.
 */
package kh.ipay.mobile.models.fixed_deposit;

public class FixedDepositRequest {

    private String deviceId;
    private String option;
    private String payer;
    /**
     * Kept as a string, so the amount's number format is whatever the caller supplied; no rounding
     * or range check happens here.
     */
    private String amount;
    private String currencyType;
    private String effectiveDate;
    private String term;
    private String maturityType;
    private String interestPayType;
    private String principalCreditAccount;
    private String interestCreditAccount;

    /**
     * Leaves every field null so the object can be built empty and filled through setters.
     */
    public FixedDepositRequest() {
    }

    /**
     * Sets nine of the eleven fields, while deviceId and option stay null until their setters run.
     * Every parameter is a String, so arguments passed in the wrong order still compile and
     * silently swap values, for example amount and currencyType.
     */
    public FixedDepositRequest(String payer, String amount, String currencyType, String effectiveDate, String term, String maturityType, String interestPayType, String principalCreditAccount, String interestCreditAccount) {
        this.payer = payer;
        this.amount = amount;
        this.currencyType = currencyType;
        this.effectiveDate = effectiveDate;
        this.term = term;
        this.maturityType = maturityType;
        this.interestPayType = interestPayType;
        this.principalCreditAccount = principalCreditAccount;
        this.interestCreditAccount = interestCreditAccount;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getEffectiveDate() {
        return effectiveDate;
    }

    public String getInterestCreditAccount() {
        return interestCreditAccount;
    }

    public String getInterestPayType() {
        return interestPayType;
    }

    public String getMaturityType() {
        return maturityType;
    }

    public String getOption() {
        return option;
    }

    public String getPayer() {
        return payer;
    }

    public String getPrincipalCreditAccount() {
        return principalCreditAccount;
    }

    public String getTerm() {
        return term;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setInterestCreditAccount(String interestCreditAccount) {
        this.interestCreditAccount = interestCreditAccount;
    }

    public void setInterestPayType(String interestPayType) {
        this.interestPayType = interestPayType;
    }

    public void setMaturityType(String maturityType) {
        this.maturityType = maturityType;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public void setPrincipalCreditAccount(String principalCreditAccount) {
        this.principalCreditAccount = principalCreditAccount;
    }

    public void setTerm(String term) {
        this.term = term;
    }
}
