/*
 * Pairs a term code with its description, both strings. It can be built empty and filled by
 * setters, or set in one step through the two-argument constructor.
 */
package kh.ipay.mobile.models.fixed_deposit;

public class FixedDepositTerms {
    private String term;
    private String termDesc;

    public FixedDepositTerms() {
    }

    public FixedDepositTerms(String term, String termDesc) {
        this.term = term;
        this.termDesc = termDesc;
    }

    public String getTerm() {
        return term;
    }

    public String getTermDesc() {
        return termDesc;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setTermDesc(String termDesc) {
        this.termDesc = termDesc;
    }
}
