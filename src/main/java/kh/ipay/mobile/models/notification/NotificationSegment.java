/*
 * Bundles a heading, a list of NotificationResponse entries and a flag for a see-all button into
 * one group.
 */
package kh.ipay.mobile.models.notification;

import java.util.ArrayList;

public class NotificationSegment {
    private String heading;
    private ArrayList<NotificationResponse> notificationsList;
    private boolean showBtnSeeAll;

    /**
     * Stores the list reference as given, without copying it, so later changes to the caller's
     * list show through this segment.
     */
    public NotificationSegment(String heading, ArrayList<NotificationResponse> notificationsList, boolean showBtnSeeAll) {
        this.heading = heading;
        this.notificationsList = notificationsList;
        this.showBtnSeeAll = showBtnSeeAll;
    }

    public String getHeading() {
        return heading;
    }

    /**
     * Returns the stored list itself, so adding or removing items through it changes this
     * segment's contents as well.
     */
    public ArrayList<NotificationResponse> getNotificationsList() {
        return notificationsList;
    }

    public boolean isShowBtnSeeAll() {
        return showBtnSeeAll;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setNotificationsList(ArrayList<NotificationResponse> notificationsList) {
        this.notificationsList = notificationsList;
    }

    public void setShowBtnSeeAll(boolean showBtnSeeAll) {
        this.showBtnSeeAll = showBtnSeeAll;
    }
}
