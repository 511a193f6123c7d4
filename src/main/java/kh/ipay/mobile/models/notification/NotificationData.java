/*
 * Wraps a notification payload together with its type label and creation date, both of which are
 * kept as Strings.
 */
package kh.ipay.mobile.models.notification;

public class NotificationData {
    private String createdDate;
    /**
     * Typed only as Object, so readers must check or cast it according to notificationType before
     * they can use its fields.
     */
    private Object data;
    private String notificationType;

    public String getCreatedDate() {
        return createdDate;
    }

    public Object getData() {
        return data;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }
}
