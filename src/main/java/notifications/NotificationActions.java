package notifications;

import kh.ipay.mobile.models.notification.IAdNotification;
import kh.ipay.mobile.models.notification.RequestPaymentNotification;
import kh.ipay.mobile.models.notification.SchedulePaymentNotification;
import kh.ipay.mobile.models.notification.SplitBillNotification;
import kh.ipay.mobile.models.notification.WebPaymentNotification;

/**
 * What FirebaseMessageService hands a push message to, once it has read the message's kind and data.
 * The screen in front (ActCommon) implements it and registers itself with the service.
 */
public interface NotificationActions {

    void onWebPaymentNotification(WebPaymentNotification notification, String title, String message);

    void onIAdNotification(IAdNotification notification, String body, String title);

    void onScheduleNotified(SchedulePaymentNotification notification, String title, String body);

    void onSplitBillNotification(SplitBillNotification notification);

    void onRequestPayment(RequestPaymentNotification notification);

    /** The server signed this device out. */
    void onDeviceLogout();

    /** A general message; {@code notificationId} is what gets marked read when it is shown. */
    void onNotificationPopup(String date, String message, String title, String notificationId, String imagePath);

    /** A message arrived for a signed-in customer while nobody is signed in here: it is dropped. */
    default void onUserNotLoggedIn() {
    }

    /** A message changed what the dashboard shows; a screen showing it may reload. */
    default void onDashboardChanged() {
    }
}
