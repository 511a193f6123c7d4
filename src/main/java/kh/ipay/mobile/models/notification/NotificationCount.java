/*
 * Holds the count of new notifications as a String, so callers must parse it before doing
 * arithmetic.
 */
package kh.ipay.mobile.models.notification;

public class NotificationCount {
    private String newNotificationCount;

    public String getNewNotificationCount() {
        return newNotificationCount;
    }

    public void setNewNotificationCount(String newNotificationCount) {
        this.newNotificationCount = newNotificationCount;
    }
}
