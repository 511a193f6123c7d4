package kh.ipay.mobile.models.notification;

/**
 * The "notification" part of a push message: title, body text and an optional image URL.
 */
public class NotificationMsg {

    private String title;
    private String body;
    private String image;

    public String getBody() {
        return body;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
