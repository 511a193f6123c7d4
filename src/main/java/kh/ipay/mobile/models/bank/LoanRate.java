package kh.ipay.mobile.models.bank;

/**
 * Loan rate added to the deposit rate for a loan against a fixed deposit. It is text, parsed
 * as a double by the caller.
 */
public class LoanRate {
    private String rate;

    public String getRate() {
        return rate;
    }
}
