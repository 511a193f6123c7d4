/*
 * Records one payment request. It holds the requester (requestUpId), the payer (payerUpId,
 * payerUserName), an amount and currency, a status, a remark, a related notification id and three
 * long times. Accessors store and return values unchanged. The one exception is the amount, which
 * moves between the primitive double field and the boxed Double that its getter and setter use.
 */
package kh.ipay.mobile.models.notification;

public class RequestPayment {
    private long createdTime;
    private String currencyType;
    private long expireDate;
    private int id;
    private String name;
    private String payerUpId;
    private String payerUserName;
    /**
     * A String, while the notification ids in NotificationResponse are ints, so moving a value
     * between the two needs String.valueOf or parsing.
     */
    private String relationalNotificationId;
    private String remark;
    /**
     * Kept as a primitive double, so it is 0.0 until set and can never be null inside the object.
     */
    private double requestAmount;
    private String requestUpId;
    private String status;
    private long updatedTime;

    public long getCreatedTime() {
        return createdTime;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPayerUpId() {
        return payerUpId;
    }

    public String getPayerUserName() {
        return payerUserName;
    }

    public String getRelationalNotificationId() {
        return relationalNotificationId;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Autoboxes the field, so the result is never null; when no amount was set, it returns 0.0.
     */
    public Double getRequestAmount() {
        return requestAmount;
    }

    public String getRequestUpId() {
        return requestUpId;
    }

    public String getStatus() {
        return status;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPayerUpId(String payerUpId) {
        this.payerUpId = payerUpId;
    }

    public void setPayerUserName(String payerUserName) {
        this.payerUserName = payerUserName;
    }

    public void setRelationalNotificationId(String relationalNotificationId) {
        this.relationalNotificationId = relationalNotificationId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Unboxes its argument into the primitive field, so passing null throws a NullPointerException
     * here instead of storing null.
     */
    public void setRequestAmount(Double requestAmount) {
        this.requestAmount = requestAmount;
    }

    public void setRequestUpId(String requestUpId) {
        this.requestUpId = requestUpId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
