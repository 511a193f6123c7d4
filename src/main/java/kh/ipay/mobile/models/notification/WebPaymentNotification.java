/*
 * Pairs an instrument reference string with an int notification id, stored and returned unchanged,
 * which are null and 0 until set.
 */
package kh.ipay.mobile.models.notification;

public class WebPaymentNotification {
    private String instrumentReference;
    private int notificationId;

    public String getInstrumentReference() {
        return instrumentReference;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setInstrumentReference(String instrumentReference) {
        this.instrumentReference = instrumentReference;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
