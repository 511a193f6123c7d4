/*
 * Mutable holder of eight strings describing the outcome of closing a deposit: the amounts
 * involved, the account to be credited, and a response code with message. Every amount is kept as
 * text, so no arithmetic or formatting happens here and callers must parse values themselves.
 */
package kh.ipay.mobile.models.fixed_deposit;

public class FdCloseInquiryResponse {

    private String creditAccountNumber;
    private String feeCharge;
    private String interest;
    private String interestAdjustment;
    private String principal;
    /**
     * Null until set; nothing here interprets the code, so success or failure must be judged by
     * the caller.
     */
    private String responseCode;
    private String responseMsg;
    /**
     * Stored as given and not derived from principal, interest, adjustment or fee, so a caller
     * setting those fields must also set this one for them to agree.
     */
    private String totalAmountReceived;

    public String getCreditAccountNumber() {
        return creditAccountNumber;
    }

    public String getFeeCharge() {
        return feeCharge;
    }

    public String getInterest() {
        return interest;
    }

    public String getInterestAdjustment() {
        return interestAdjustment;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public String getTotalAmountReceived() {
        return totalAmountReceived;
    }

    public void setCreditAccountNumber(String creditAccountNumber) {
        this.creditAccountNumber = creditAccountNumber;
    }

    public void setFeeCharge(String feeCharge) {
        this.feeCharge = feeCharge;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public void setInterestAdjustment(String interestAdjustment) {
        this.interestAdjustment = interestAdjustment;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public void setTotalAmountReceived(String totalAmountReceived) {
        this.totalAmountReceived = totalAmountReceived;
    }
}
