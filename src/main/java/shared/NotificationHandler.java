package shared;

/**
 * The screen in front, as the application's session timer sees it: when the customer has been idle too
 * long, it is asked to check the session (and ask for the PIN again, or mark the session out).
 */
public interface NotificationHandler {

    void onSessionCheck();
}
