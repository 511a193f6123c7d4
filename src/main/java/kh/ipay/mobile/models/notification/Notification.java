package kh.ipay.mobile.models.notification;

/**
 * The visible part of a notification: title, body text and the icon URL, any of which may be
 * null.
 */
public class Notification {

    private String title;
    private String body;
    private String icon;

    public String getBody() {
        return body;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
