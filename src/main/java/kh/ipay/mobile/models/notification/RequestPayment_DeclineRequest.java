/*
 * Gathers a fund request id, a notification id, a related notification id and a status, all held
 * as Strings.
 */
package kh.ipay.mobile.models.notification;

public class RequestPayment_DeclineRequest {
    private String fundRequestId;
    /**
     * A String here, whereas NotificationResponse stores its notificationId as an int, so values
     * passing between them need String.valueOf or Integer.parseInt.
     */
    private String notificationId;
    private String relationalNotificationId;
    private String status;

    public String getFundRequestId() {
        return fundRequestId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getRelationalNotificationId() {
        return relationalNotificationId;
    }

    public String getStatus() {
        return status;
    }

    public void setFundRequestId(String fundRequestId) {
        this.fundRequestId = fundRequestId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setRelationalNotificationId(String relationalNotificationId) {
        this.relationalNotificationId = relationalNotificationId;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
