/*
 * Carries two NotificationResponse lists, a general one and a prioritized one, each paired with
 * its own int count.
 */
package kh.ipay.mobile.models.notification;

import java.util.ArrayList;

public class PrioritizedNotificationResponse {
    /**
     * Both lists are stored and returned by reference and stay null until they are set.
     */
    private ArrayList<NotificationResponse> notification;
    /**
     * Each count is set on its own and is not derived from the size of the list beside it. For
     * example, a notification list of 3 items can sit next to a notificationCount of 10.
     */
    private int notificationCount;
    private int prioritizeNotificationCount;
    private ArrayList<NotificationResponse> prioritizeNotificationData;

    public ArrayList<NotificationResponse> getNotification() {
        return notification;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public int getPrioritizeNotificationCount() {
        return prioritizeNotificationCount;
    }

    public ArrayList<NotificationResponse> getPrioritizeNotificationData() {
        return prioritizeNotificationData;
    }

    public void setNotification(ArrayList<NotificationResponse> notification) {
        this.notification = notification;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public void setPrioritizeNotificationCount(int prioritizeNotificationCount) {
        this.prioritizeNotificationCount = prioritizeNotificationCount;
    }

    public void setPrioritizeNotificationData(ArrayList<NotificationResponse> prioritizeNotificationData) {
        this.prioritizeNotificationData = prioritizeNotificationData;
    }
}
