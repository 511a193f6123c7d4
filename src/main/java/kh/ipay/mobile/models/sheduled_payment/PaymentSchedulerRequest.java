/*
 * Collects the fields of a scheduled-payment request: the payer's id, upid, device and platform,
 * and the status and date range. It also holds the amount, currency, channel and frequency, plus
 * payee details such as bank, account, mobile, remark and utility merchant. It is a plain mutable
 * holder with private fields and one getter and one setter per field. Nothing here validates
 * values or checks that they agree with each other. Unlike ScheduledPayment, it does not implement
 * Serializable.
 */
package kh.ipay.mobile.models.sheduled_payment;

public class PaymentSchedulerRequest {

    /**
     * The int fields default to 0, so an unset customerId, payeeBankId, utilityMerchantId or id
     * cannot be told apart from a real 0 without extra state.
     */
    private int customerId;
    private String customerUpid;
    private String payerDeviceId;
    private String platform;
    private String status;
    /**
     * Both dates are free-form strings, and no format or start-before-end rule is enforced here.
     */
    private String scheduleStartDate;
    private String scheduleEndDate;
    private String txn_currency_type;
    /**
     * The amount is text, so parsing and range checks, such as rejecting "-5" or "abc", fall to
     * whoever builds or reads this object.
     */
    private String transactionAmount;
    private String txnChannel;
    private String frequency;
    /**
     * A bank code and a numeric bank id are both kept and set independently, so nothing here keeps
     * them consistent.
     */
    private String payeeBankCode;
    private int payeeBankId;
    private String payeeAccount;
    /**
     * The payee mobile and payee account are separate strings, and this class requires neither of
     * them.
     */
    private String payeeMobile;
    private String payeeNameOrRemark;
    /**
     * The field and its accessors are spelled schedularType, unlike scheduleType in
     * ScheduledPayment, so code that copies between the two classes must use both names.
     */
    private String schedularType;
    private int utilityMerchantId;
    private int id;

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getCustomerUpid() {
        return customerUpid;
    }

    public void setCustomerUpid(String customerUpid) {
        this.customerUpid = customerUpid;
    }

    public String getPayerDeviceId() {
        return payerDeviceId;
    }

    public void setPayerDeviceId(String payerDeviceId) {
        this.payerDeviceId = payerDeviceId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getScheduleStartDate() {
        return scheduleStartDate;
    }

    public void setScheduleStartDate(String scheduleStartDate) {
        this.scheduleStartDate = scheduleStartDate;
    }

    public String getScheduleEndDate() {
        return scheduleEndDate;
    }

    public void setScheduleEndDate(String scheduleEndDate) {
        this.scheduleEndDate = scheduleEndDate;
    }

    public String getTxn_currency_type() {
        return txn_currency_type;
    }

    public void setTxn_currency_type(String txn_currency_type) {
        this.txn_currency_type = txn_currency_type;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getTxnChannel() {
        return txnChannel;
    }

    public void setTxnChannel(String txnChannel) {
        this.txnChannel = txnChannel;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getPayeeBankCode() {
        return payeeBankCode;
    }

    public void setPayeeBankCode(String payeeBankCode) {
        this.payeeBankCode = payeeBankCode;
    }

    public int getPayeeBankId() {
        return payeeBankId;
    }

    public void setPayeeBankId(int payeeBankId) {
        this.payeeBankId = payeeBankId;
    }

    public String getPayeeAccount() {
        return payeeAccount;
    }

    public void setPayeeAccount(String payeeAccount) {
        this.payeeAccount = payeeAccount;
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

    public String getSchedularType() {
        return schedularType;
    }

    public void setSchedularType(String schedularType) {
        this.schedularType = schedularType;
    }

    public int getUtilityMerchantId() {
        return utilityMerchantId;
    }

    public void setUtilityMerchantId(int utilityMerchantId) {
        this.utilityMerchantId = utilityMerchantId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
