/*
 * Describes one scheduled payment. It holds the customer (customerId, customerUpid) and payee
 * details by bank (id, name, account number, account token, regex). It also holds a mobile number,
 * a utility account number and merchant id, an amount, currency, channel, payment type,
 * beneficiary name, logo and notification id. isBankAccountBased is a String, so which payee
 * fields apply is decided by its text elsewhere and is not enforced here. Every accessor stores or
 * returns its value unchanged.
 */
package kh.ipay.mobile.models.notification;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the class's shape.
 * Adding, removing or retyping a field changes that value, and streams written before the change
 * will then fail to read.
 */
public class SchedulePaymentNotification implements Serializable {

    private String beneficiaryName;
    /**
     * The int fields customerId, notificationID, payeeBankId and utilityMerchantId are all 0 until
     * set.
     */
    private int customerId;
    private String customerUpid;
    /**
     * Has package access, unlike every other field, so classes in this package can read or write
     * it directly as well as through getId and setId.
     */
    int id;
    private String isBankAccountBased;
    private String logo;
    /**
     * Spelled with a capital ID, so its accessors are getNotificationID and setNotificationID,
     * unlike the getNotificationId used by the other classes in this package.
     */
    private int notificationID;
    private String payeeAccToken;
    private String payeeBankAccNo;
    private int payeeBankId;
    private String payeeBankName;
    /**
     * Holds a pattern as plain text; nothing in this class compiles it or checks payeeBankAccNo
     * against it.
     */
    private String payeeBankRegex;
    private String payeeMobileNo;
    private String paymentType;
    /**
     * Stored as a binary double, which cannot hold every decimal exactly: 0.1, for example, is
     * kept as the nearest double value, and sums of such amounts can drift in their last digits.
     */
    private double transactionAmount;
    private String txnChannel;
    private String txnCurrencyType;
    private String utilityAccountNumber;
    private int utilityMerchantId;

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerUpid() {
        return customerUpid;
    }

    public int getId() {
        return id;
    }

    public String getIsBankAccountBased() {
        return isBankAccountBased;
    }

    public String getLogo() {
        return logo;
    }

    public int getNotificationID() {
        return notificationID;
    }

    public String getPayeeAccToken() {
        return payeeAccToken;
    }

    public String getPayeeBankAccNo() {
        return payeeBankAccNo;
    }

    public int getPayeeBankId() {
        return payeeBankId;
    }

    public String getPayeeBankName() {
        return payeeBankName;
    }

    public String getPayeeBankRegex() {
        return payeeBankRegex;
    }

    public String getPayeeMobileNo() {
        return payeeMobileNo;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public double getTransactionAmount() {
        return transactionAmount;
    }

    public String getTxnChannel() {
        return txnChannel;
    }

    public String getTxnCurrencyType() {
        return txnCurrencyType;
    }

    public String getUtilityAccountNumber() {
        return utilityAccountNumber;
    }

    public int getUtilityMerchantId() {
        return utilityMerchantId;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setCustomerUpid(String customerUpid) {
        this.customerUpid = customerUpid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsBankAccountBased(String isBankAccountBased) {
        this.isBankAccountBased = isBankAccountBased;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public void setPayeeAccToken(String payeeAccToken) {
        this.payeeAccToken = payeeAccToken;
    }

    public void setPayeeBankAccNo(String payeeBankAccNo) {
        this.payeeBankAccNo = payeeBankAccNo;
    }

    public void setPayeeBankId(int payeeBankId) {
        this.payeeBankId = payeeBankId;
    }

    public void setPayeeBankName(String payeeBankName) {
        this.payeeBankName = payeeBankName;
    }

    public void setPayeeBankRegex(String payeeBankRegex) {
        this.payeeBankRegex = payeeBankRegex;
    }

    public void setPayeeMobileNo(String payeeMobileNo) {
        this.payeeMobileNo = payeeMobileNo;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setTransactionAmount(double transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public void setTxnChannel(String txnChannel) {
        this.txnChannel = txnChannel;
    }

    public void setTxnCurrencyType(String txnCurrencyType) {
        this.txnCurrencyType = txnCurrencyType;
    }

    public void setUtilityAccountNumber(String utilityAccountNumber) {
        this.utilityAccountNumber = utilityAccountNumber;
    }

    public void setUtilityMerchantId(int utilityMerchantId) {
        this.utilityMerchantId = utilityMerchantId;
    }
}
