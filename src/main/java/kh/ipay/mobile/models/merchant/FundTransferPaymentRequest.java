/*
 * Extends the common payment request with the fields of a fund transfer: payer and payee mobiles,
 * payee account number, bank id and account token, beneficiary id and name, an external
 * transaction method and several string flags. The only constructor takes an existing common
 * request and passes it to the parent constructor. The shared payment data is therefore prepared
 * first, and the transfer-specific fields are added afterwards through the setters.
 */
package kh.ipay.mobile.models.merchant;

public class FundTransferPaymentRequest extends PaymentCommonRequest {

    /**
     * beneficiaryId and payeeBankId are ints and read 0 until set. A request sent without calling
     * their setters carries 0 rather than an empty value.
     */
    private int beneficiaryId;
    private String beneficiaryName;
    private String externalTxnMethod;
    /**
     * The four is-prefixed fields are strings, not booleans. Each stays null until set, and any
     * value is stored as given without checking.
     */
    private String isBeneficiaryAccNo;
    private String isProceedWithCaution;
    private String isSchedulerTxn;
    private String isTxnViaBeneficiaryId;
    private String payeeAccToken;
    /**
     * Payee account number and payee account token are independent fields; nothing in this class
     * requires one or the other to be set.
     */
    private String payeeAccountNo;
    private int payeeBankId;
    private String payeeMobile;
    private String payerMobile;

    public FundTransferPaymentRequest(PaymentCommonRequest commonRequest) {
        super(commonRequest);
    }

    public int getBeneficiaryId() {
        return beneficiaryId;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public String getExternalTxnMethod() {
        return externalTxnMethod;
    }

    public String getIsBeneficiaryAccNo() {
        return isBeneficiaryAccNo;
    }

    public String getIsProceedWithCaution() {
        return isProceedWithCaution;
    }

    public String getIsSchedulerTxn() {
        return isSchedulerTxn;
    }

    public String getIsTxnViaBeneficiaryId() {
        return isTxnViaBeneficiaryId;
    }

    public String getPayeeAccToken() {
        return payeeAccToken;
    }

    public String getPayeeAccountNo() {
        return payeeAccountNo;
    }

    public int getPayeeBankId() {
        return payeeBankId;
    }

    public String getPayeeMobile() {
        return payeeMobile;
    }

    public String getPayerMobile() {
        return payerMobile;
    }

    public void setBeneficiaryId(int beneficiaryId) {
        this.beneficiaryId = beneficiaryId;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public void setExternalTxnMethod(String externalTxnMethod) {
        this.externalTxnMethod = externalTxnMethod;
    }

    public void setIsBeneficiaryAccNo(String isBeneficiaryAccNo) {
        this.isBeneficiaryAccNo = isBeneficiaryAccNo;
    }

    public void setIsProceedWithCaution(String isProceedWithCaution) {
        this.isProceedWithCaution = isProceedWithCaution;
    }

    public void setIsSchedulerTxn(String isSchedulerTxn) {
        this.isSchedulerTxn = isSchedulerTxn;
    }

    public void setIsTxnViaBeneficiaryId(String isTxnViaBeneficiaryId) {
        this.isTxnViaBeneficiaryId = isTxnViaBeneficiaryId;
    }

    public void setPayeeAccToken(String payeeAccToken) {
        this.payeeAccToken = payeeAccToken;
    }

    public void setPayeeAccountNo(String payeeAccountNo) {
        this.payeeAccountNo = payeeAccountNo;
    }

    public void setPayeeBankId(int payeeBankId) {
        this.payeeBankId = payeeBankId;
    }

    public void setPayeeMobile(String payeeMobile) {
        this.payeeMobile = payeeMobile;
    }

    public void setPayerMobile(String payerMobile) {
        this.payerMobile = payerMobile;
    }
}
