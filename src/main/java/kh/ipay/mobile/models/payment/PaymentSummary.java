/*
 * Serializable holder of fourteen fields describing one payment: payee name and account, logo,
 * amount, fee, currency and payment type, payer bank and account details, a title, KYC status and
 * message, and a flag on whether the fee is shown. Every field is set and read through a plain
 * accessor with no validation, and no field is derived from another in this code.
 */
package kh.ipay.mobile.models.payment;

import java.io.Serializable;

/**
 * Without a declared serialVersionUID the runtime derives one from the class shape, so adding,
 * removing or renaming fields makes previously serialized instances fail to deserialize.
 */
public class PaymentSummary implements Serializable {

    private String payeeName;
    private String payeeAccNo;
    private String logo;
    /**
     * Amount and fee are strings, so whatever formatting the caller supplies is kept as is, and
     * nothing here adds, compares or rounds them.
     */
    private String amount;
    private String feeAmount;
    /**
     * Stored as a plain string rather than CurrencyTypes; matching it against an enum constant
     * goes through CurrencyTypes.equalsName or toString.
     */
    private String currencyType;
    private String paymentType;
    private String payerBank;
    private String payerBankAccName;
    private String payerBankAcc;
    /**
     * Defaults to false until setShouldShowFee(true) is called.
     */
    private boolean shouldShowFee;
    private String paymentTitle;
    private String kycStatus;
    private String kycMessage;

    public String getAmount() {
        return amount;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getFeeAmount() {
        return feeAmount;
    }

    public String getKycMessage() {
        return kycMessage;
    }

    public String getKycStatus() {
        return kycStatus;
    }

    public String getLogo() {
        return logo;
    }

    public String getPayeeAccNo() {
        return payeeAccNo;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public String getPayerBank() {
        return payerBank;
    }

    public String getPayerBankAcc() {
        return payerBankAcc;
    }

    public String getPayerBankAccName() {
        return payerBankAccName;
    }

    public String getPaymentTitle() {
        return paymentTitle;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public boolean isShouldShowFee() {
        return shouldShowFee;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setFeeAmount(String feeAmount) {
        this.feeAmount = feeAmount;
    }

    public void setKycMessage(String kycMessage) {
        this.kycMessage = kycMessage;
    }

    public void setKycStatus(String kycStatus) {
        this.kycStatus = kycStatus;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setPayeeAccNo(String payeeAccNo) {
        this.payeeAccNo = payeeAccNo;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public void setPayerBank(String payerBank) {
        this.payerBank = payerBank;
    }

    public void setPayerBankAcc(String payerBankAcc) {
        this.payerBankAcc = payerBankAcc;
    }

    public void setPayerBankAccName(String payerBankAccName) {
        this.payerBankAccName = payerBankAccName;
    }

    public void setPaymentTitle(String paymentTitle) {
        this.paymentTitle = paymentTitle;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setShouldShowFee(boolean shouldShowFee) {
        this.shouldShowFee = shouldShowFee;
    }
}
