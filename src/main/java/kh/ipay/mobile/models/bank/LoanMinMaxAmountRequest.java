/*
 * Holds five String inputs, fdCapital, payer, term, transactionType and txnCurrencyType, behind
 * plain accessors with no checks.
 */
package kh.ipay.mobile.models.bank;

public class LoanMinMaxAmountRequest {
    /**
     * fdCapital and term are text, so values like "1000" and "12" are stored as given and nothing
     * here parses them or checks a range.
     */
    private String fdCapital;
    private String payer;
    private String term;
    private String transactionType;
    private String txnCurrencyType;

    public String getFdCapital() {
        return fdCapital;
    }

    public String getPayer() {
        return payer;
    }

    public String getTerm() {
        return term;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getTxnCurrencyType() {
        return txnCurrencyType;
    }

    public void setFdCapital(String fdCapital) {
        this.fdCapital = fdCapital;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void setTxnCurrencyType(String txnCurrencyType) {
        this.txnCurrencyType = txnCurrencyType;
    }
}
