package notifications;

/**
 * Kinds of push message, matched by {@code name()} against the message's "notificationType" value.
 */
public enum NotificationType {
    WEB_PAYMENT,
    IAD_NOTIFICATION,
    SCHEDULE_PAYMENT,
    BILL_SPLIT,
    FUNDS_REQUEST,
    PAYMENT,
    CUSTOMER_DEVICE_LOGOUT_NOTIFICATION
}
