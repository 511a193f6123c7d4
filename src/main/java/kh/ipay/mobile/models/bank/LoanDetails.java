/*
 * Holds one loan's figures together with a response code and message as eleven String fields
 * behind plain accessors, and it does not implement Serializable.
 */
package kh.ipay.mobile.models.bank;

public class LoanDetails {
    private String amount;
    private String dueDate;
    private String dueInstallment;
    private String monthlyPayment;
    /**
     * penaltyCharge, monthlyPayment and dueInstallment are text values kept apart from amount, and
     * none is calculated here.
     */
    private String penaltyCharge;
    /**
     * remainBalance is stored, not computed: nothing here subtracts payments from amount, so the
     * two agree only as far as the setter calls make them.
     */
    private String remainBalance;
    /**
     * responseCode and responseMsg sit beside the loan figures, so one object carries both the
     * outcome and the data, and the loan fields stay null if only the response fields are set.
     */
    private String responseCode;
    private String responseMsg;
    private String startDate;
    private String term;
    /**
     * term and termRemain are independent text fields; termRemain is not derived from term or
     * startDate.
     */
    private String termRemain;

    public String getAmount() {
        return amount;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getDueInstallment() {
        return dueInstallment;
    }

    public String getMonthlyPayment() {
        return monthlyPayment;
    }

    public String getPenaltyCharge() {
        return penaltyCharge;
    }

    public String getRemainBalance() {
        return remainBalance;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTerm() {
        return term;
    }

    public String getTermRemain() {
        return termRemain;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setDueInstallment(String dueInstallment) {
        this.dueInstallment = dueInstallment;
    }

    public void setMonthlyPayment(String monthlyPayment) {
        this.monthlyPayment = monthlyPayment;
    }

    public void setPenaltyCharge(String penaltyCharge) {
        this.penaltyCharge = penaltyCharge;
    }

    public void setRemainBalance(String remainBalance) {
        this.remainBalance = remainBalance;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setTermRemain(String termRemain) {
        this.termRemain = termRemain;
    }
}
