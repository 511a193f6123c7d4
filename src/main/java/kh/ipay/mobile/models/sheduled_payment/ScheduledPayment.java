/*
 * Describes one scheduled payment: the payer and payee accounts, payee mobile and remark, date
 * range, type, amount and currency, status and frequency. It also names the payee bank or utility
 * merchant, each with name and logo strings. It implements Serializable so an instance can be
 * passed whole. Every field is private, with one getter and one setter.
 */
package kh.ipay.mobile.models.sheduled_payment;

import java.io.Serializable;

public class ScheduledPayment implements Serializable {


    /**
     * Defaults to 0 when never set, as do payeeBankId and utilityMerchantId.
     */
    private int id;

    private String payerAccountNo;

    private String payeeAccountNo;

    private String payeeMobile;

    private String payeeNameOrRemark;

    /**
     * These are named startDate and endDate here but scheduleStartDate and scheduleEndDate in
     * PaymentSchedulerRequest. Neither class maps one to the other.
     */
    private String startDate;

    private String endDate;

    /**
     * Corresponds to schedularType in the request class.
     */
    private String scheduleType;

    /**
     * Held as a String, so arithmetic or ordering needs parsing first; for example, "10.50" and
     * "10.5" compare unequal as text.
     */
    private String amount;

    /**
     * Matches txn_currency_type in the request class under a different name.
     */
    private String txnCurrencyType;

    /**
     * The status is free text here, and no set of allowed values is enforced.
     */
    private String status;

    private int payeeBankId;

    /**
     * The bank name and logo sit beside payeeBankId as separate strings, so they are not derived
     * from the id and can disagree with it.
     */
    private String payeeBankName;

    private String bankLogo;

    private String frequency;

    private int utilityMerchantId;

    /**
     * The utility fields mirror the bank ones: a numeric id plus name, account number and logo
     * strings, all set independently.
     */
    private String utilityMerchantName;

    private String utilityAccNumber;

    private String utilityMerchantLogo;
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPayerAccountNo() {
        return payerAccountNo;
    }

    public void setPayerAccountNo(String payerAccountNo) {
        this.payerAccountNo = payerAccountNo;
    }

    public String getPayeeAccountNo() {
        return payeeAccountNo;
    }

    public void setPayeeAccountNo(String payeeAccountNo) {
        this.payeeAccountNo = payeeAccountNo;
    }

    public String getPayeeMobile() {
        return payeeMobile;
    }

    public void setPayeeMobile(String payeeMobile) {
        this.payeeMobile = payeeMobile;
    }

    public String getPayeeNameOrRemark() {
        return payeeNameOrRemark;
    }

    public void setPayeeNameOrRemark(String payeeNameOrRemark) {
        this.payeeNameOrRemark = payeeNameOrRemark;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTxnCurrencyType() {
        return txnCurrencyType;
    }

    public void setTxnCurrencyType(String txnCurrencyType) {
        this.txnCurrencyType = txnCurrencyType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPayeeBankId() {
        return payeeBankId;
    }

    public void setPayeeBankId(int payeeBankId) {
        this.payeeBankId = payeeBankId;
    }

    public String getPayeeBankName() {
        return payeeBankName;
    }

    public void setPayeeBankName(String payeeBankName) {
        this.payeeBankName = payeeBankName;
    }

    public String getBankLogo() {
        return bankLogo;
    }

    public void setBankLogo(String bankLogo) {
        this.bankLogo = bankLogo;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public int getUtilityMerchantId() {
        return utilityMerchantId;
    }

    public void setUtilityMerchantId(int utilityMerchantId) {
        this.utilityMerchantId = utilityMerchantId;
    }

    public String getUtilityMerchantName() {
        return utilityMerchantName;
    }

    public void setUtilityMerchantName(String utilityMerchantName) {
        this.utilityMerchantName = utilityMerchantName;
    }

    public String getUtilityAccNumber() {
        return utilityAccNumber;
    }

    public void setUtilityAccNumber(String utilityAccNumber) {
        this.utilityAccNumber = utilityAccNumber;
    }

    public String getUtilityMerchantLogo() {
        return utilityMerchantLogo;
    }

    public void setUtilityMerchantLogo(String utilityMerchantLogo) {
        this.utilityMerchantLogo = utilityMerchantLogo;
    }
}
