/*
 * Extends the common payment request with a loan number, payee account number and beneficiary
 * name, all stored as text. The constructor passes an existing common request to the parent, and
 * the loan fields stay null until their setters are called.
 */
package kh.ipay.mobile.models.merchant;

public class LoanRepaymentRequest extends PaymentCommonRequest {
    private String beneficiaryName;
    private String loanNo;
    private String payeeAccountNo;

    public LoanRepaymentRequest(PaymentCommonRequest commonRequest) {
        super(commonRequest);
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public String getLoanNo() {
        return loanNo;
    }

    public String getPayeeAccountNo() {
        return payeeAccountNo;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public void setLoanNo(String loanNo) {
        this.loanNo = loanNo;
    }

    public void setPayeeAccountNo(String payeeAccountNo) {
        this.payeeAccountNo = payeeAccountNo;
    }
}
