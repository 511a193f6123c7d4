/*
 * Holds the body, title, icon and click-action strings for a payment-request notification.
 */
package kh.ipay.mobile.models.notification;

public class RequestPaymentNotification {
    private String body;
    /**
     * The field is named click_action, but its accessors are getClickAction and setClickAction.
     * Anything that maps by name therefore sees click_action on the field and clickAction on the
     * accessors.
     */
    private String click_action;
    private String icon;
    private String title;

    public String getBody() {
        return body;
    }

    public String getClickAction() {
        return click_action;
    }

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setClickAction(String click_action) {
        this.click_action = click_action;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
