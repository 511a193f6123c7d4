/*
 * Mutable holder of four strings naming a deposit account and its interest-pay and maturity
 * settings. Nothing here validates or parses them, so any value, null included, passes through
 * exactly as set.
 */
package kh.ipay.mobile.models.fixed_deposit;

public class FdChangeConditionRequest {

    private String accountNumber;
    private String changeToInterestPayType;
    private String changeToMaturityType;
    /**
     * Separate from changeToInterestPayType; both are set independently and nothing here checks
     * that they differ.
     */
    private String interestPayType;

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getChangeToInterestPayType() {
        return changeToInterestPayType;
    }

    public String getChangeToMaturityType() {
        return changeToMaturityType;
    }

    public String getInterestPayType() {
        return interestPayType;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setChangeToInterestPayType(String changeToInterestPayType) {
        this.changeToInterestPayType = changeToInterestPayType;
    }

    public void setChangeToMaturityType(String changeToMaturityType) {
        this.changeToMaturityType = changeToMaturityType;
    }

    public void setInterestPayType(String interestPayType) {
        this.interestPayType = interestPayType;
    }
}
