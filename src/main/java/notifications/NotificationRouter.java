package notifications;

/**
 * The screen that push messages are routed to. FirebaseMessageService handles a message only while one
 * is registered; the router is also told when one of its notice popups is shown or dismissed.
 */
public interface NotificationRouter {

    void onNoticeShown();

    void onNoticeDismissed();
}
