/*
 * Holds one advertisement notification: the ad's id, title, description, price, quantity and
 * location, the text to show for it, and the notification id. Each value is stored and returned
 * unchanged through its getter and setter, with no checks.
 */
package kh.ipay.mobile.models.notification;

public class IAdNotification {
    private String adDescription;
    /**
     * The int ids and the quantity are 0 until set, so a stored 0 looks the same as a value that
     * was never set.
     */
    private int adId;
    private String adNotificationText;
    /**
     * The price is kept as text, so nothing here parses or rounds it, and callers must parse it
     * before using it in arithmetic.
     */
    private String adPrice;
    private int adQuantity;
    private String adTitle;
    private String location;
    private int notificationId;

    public String getAdDescription() {
        return adDescription;
    }

    public int getAdId() {
        return adId;
    }

    public String getAdNotificationText() {
        return adNotificationText;
    }

    public String getAdPrice() {
        return adPrice;
    }

    public int getAdQuantity() {
        return adQuantity;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getLocation() {
        return location;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setAdDescription(String adDescription) {
        this.adDescription = adDescription;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public void setAdNotificationText(String adNotificationText) {
        this.adNotificationText = adNotificationText;
    }

    public void setAdPrice(String adPrice) {
        this.adPrice = adPrice;
    }

    public void setAdQuantity(int adQuantity) {
        this.adQuantity = adQuantity;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
