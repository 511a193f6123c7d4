/*
 * Gathers six String values, from fixeddepositId to type, behind plain accessors with no checks or
 * conversion.
 */
package kh.ipay.mobile.models.bank;

public class LoanAgainstFDPaymentInScheduleRequest {
    private String fixeddepositId;
    /**
     * loanRate, requestAmount and requestTerm are strings, so a rate such as "5.5" is stored as
     * typed and nothing here parses it or relates it to the amount or term.
     */
    private String loanRate;
    private String requestAmount;
    private String requestCurrency;
    private String requestTerm;
    /**
     * type accepts any text, and the class defines no list of allowed values.
     */
    private String type;

    public String getFixeddepositId() {
        return fixeddepositId;
    }

    public String getLoanRate() {
        return loanRate;
    }

    public String getRequestAmount() {
        return requestAmount;
    }

    public String getRequestCurrency() {
        return requestCurrency;
    }

    public String getRequestTerm() {
        return requestTerm;
    }

    public String getType() {
        return type;
    }

    public void setFixeddepositId(String fixeddepositId) {
        this.fixeddepositId = fixeddepositId;
    }

    public void setLoanRate(String loanRate) {
        this.loanRate = loanRate;
    }

    public void setRequestAmount(String requestAmount) {
        this.requestAmount = requestAmount;
    }

    public void setRequestCurrency(String requestCurrency) {
        this.requestCurrency = requestCurrency;
    }

    public void setRequestTerm(String requestTerm) {
        this.requestTerm = requestTerm;
    }

    public void setType(String type) {
        this.type = type;
    }
}
