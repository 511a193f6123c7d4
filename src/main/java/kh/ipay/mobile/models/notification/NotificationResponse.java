/*
 * Describes one received notification: its owner (ownerId and ownerType), its id, a read flag, a
 * recipient, a server timestamp and an api key. The payload is held in a NotificationData, with a
 * Notification object alongside it. Every field is set and read through plain accessors that
 * perform no checks.
 */
package kh.ipay.mobile.models.notification;

public class NotificationResponse {
    private String apiKey;
    private NotificationData data;
    /**
     * The read state is a String rather than a boolean, so callers compare its text instead of
     * testing a flag.
     */
    private String isRead;
    private Notification notification;
    private int notificationId;
    private int ownerId;
    private String ownerType;
    /**
     * A long number, unlike the String createdDate inside NotificationData, so the two dates in
     * one response are held in different forms.
     */
    private long serverDate;
    private String to;

    public String getApiKey() {
        return apiKey;
    }

    public NotificationData getData() {
        return data;
    }

    public String getIsRead() {
        return isRead;
    }

    public Notification getNotification() {
        return notification;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public long getServerDate() {
        return serverDate;
    }

    public String getTo() {
        return to;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setData(NotificationData data) {
        this.data = data;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public void setServerDate(long serverDate) {
        this.serverDate = serverDate;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
