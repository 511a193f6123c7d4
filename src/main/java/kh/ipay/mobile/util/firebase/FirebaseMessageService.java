/*
 * Handles Firebase data messages. Each message vibrates the device for half a second and plays the
 * default notification sound. It then reads the type, JSON payload, notification text and id from
 * the data map and passes them to a NotificationActions callback chosen by type. The router and
 * actions are static, so values set on one instance are seen by every instance, and nothing past
 * the sound is done until a router is set. Most types need a stored banking user name; without one
 * they either call onUserNotLoggedIn or drop the message.
 */
package kh.ipay.mobile.util.firebase;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.models.notification.IAdNotification;
import kh.ipay.mobile.models.notification.NotificationMsg;
import kh.ipay.mobile.models.notification.RequestPayment;
import kh.ipay.mobile.models.notification.RequestPaymentNotification;
import kh.ipay.mobile.models.notification.SchedulePaymentNotification;
import kh.ipay.mobile.models.notification.SplitBillNotification;
import kh.ipay.mobile.models.notification.WebPaymentNotification;

import notifications.NotificationActions;
import notifications.NotificationRouter;
import notifications.NotificationType;

public class FirebaseMessageService extends FirebaseMessagingService {

    private IPayApplication app;
    /**
     * Static, so a router or actions set through one instance apply to every instance of the
     * service.
     */
    private static NotificationRouter notificationRouter;
    private static NotificationActions notificationActions;

    public void setNotificationActions(NotificationActions notificationActions) {
        this.notificationActions = notificationActions;
    }

    public void setNotificationRouter(NotificationRouter notificationRouter) {
        this.notificationRouter = notificationRouter;
    }

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);
        ((IPayApplication) getApplication()).getDataManager().setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        app = (IPayApplication)FirebaseMessageService.this.getApplication();
        // Messages with an empty data map are ignored entirely, including the vibration and sound.
        if (remoteMessage.getData().size() > 0) {
            Vibrator vibrator;
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            long milliseconds = 500;
            vibrator.vibrate(milliseconds);

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();

            final String rawNotificationType = remoteMessage.getData().get("notificationType");
            // A missing type becomes the empty string, so the equalsIgnoreCase chain cannot fail
            // on null. The empty string matches no enum name and falls through to the generic
            // popup branch.
            final String notificationType = rawNotificationType != null ? rawNotificationType : "";
            String dataJson = remoteMessage.getData().get("data");
            String strNotification = remoteMessage.getData().get("notification");
            String notificationId = remoteMessage.getData().get("notificationId");

            Gson gson = new Gson();
            // The title, body and image come from a JSON string nested in the data map. Gson
            // returns null when that entry is absent.
            final NotificationMsg notificationMsg = gson.fromJson(strNotification, NotificationMsg.class);

            // The router is only checked here as a switch. Without it, the message stops after the
            // sound, with no dashboard refresh or dispatch.
            if (notificationRouter == null)
                return;

            // a notification with an id marks the dashboard for refresh
            if (notificationId != null && !notificationId.equals("0")) {
                // An id of "0" is treated like a missing id. For example, id "17" triggers the
                // refresh and the dashboard-changed callback, while "0" triggers neither.
                app.getDataManager().requestDashboardRefresh();

                if(notificationActions != null) {
                    notificationActions.onDashboardChanged();
                }
            }

            // Types are matched case-insensitively against enum constant names, so "web_payment"
            // also selects this branch.
            if (notificationType.equalsIgnoreCase(NotificationType.WEB_PAYMENT.name())) {
                // if user hasn't logged in, no need to receive notification
                if (app.getDataManager().getBankingUserName() == null) {
                    notificationActions.onUserNotLoggedIn();
                    return;
                }

                WebPaymentNotification webPaymentNotification = gson.fromJson(dataJson, WebPaymentNotification.class);

                // The id arrives apart from the JSON payload, so it is parsed to an int and set on
                // the payload object before dispatch.
                if (notificationId != null)
                    webPaymentNotification.setNotificationId(Integer.parseInt(notificationId));

                // A failure inside the callback, or while reading the title and body, is logged
                // instead of propagated.
                try {
                    notificationActions.onWebPaymentNotification(webPaymentNotification, notificationMsg.getTitle(), notificationMsg.getBody());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("notification", ex.getMessage());
                }
            } else if (notificationType.equalsIgnoreCase(NotificationType.IAD_NOTIFICATION.name())) {
                // Ad notifications are dropped silently when no user is logged in, while the
                // payment types report it through onUserNotLoggedIn.
                if (app.getDataManager().getBankingUserName() == null) {
                    return;
                }

                IAdNotification adNotification = gson.fromJson(dataJson, IAdNotification.class);

                if (notificationId != null)
                    adNotification.setNotificationId(Integer.parseInt(notificationId));

                try {
                    // The body is passed before the title here, the reverse of the web-payment and
                    // schedule calls.
                    notificationActions.onIAdNotification(adNotification, notificationMsg.getBody(), notificationMsg.getTitle());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("notification", ex.getMessage());
                }
            } else if (notificationType.equalsIgnoreCase(NotificationType.SCHEDULE_PAYMENT.name())) {
                // if user hasn't logged in
                if (app.getDataManager().getBankingUserName() == null) {
                    notificationActions.onUserNotLoggedIn();
                    return;
                }

                SchedulePaymentNotification schedulePaymentNotification =
                        gson.fromJson(dataJson, SchedulePaymentNotification.class);

                if(notificationId != null)
                    schedulePaymentNotification.setNotificationID(Integer.parseInt(notificationId));

                try {
                    notificationActions.onScheduleNotified(schedulePaymentNotification, notificationMsg.getTitle(), notificationMsg.getBody());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("notification", ex.getMessage());
                }
            } else if (notificationType.equalsIgnoreCase(NotificationType.BILL_SPLIT.name())) {
                // if user hasn't logged in
                if (app.getDataManager().getBankingUserName() == null) {
                    notificationActions.onUserNotLoggedIn();

                    return;
                }

                RequestPaymentNotification requestPaymentNotification = gson.fromJson(strNotification, RequestPaymentNotification.class);
                SplitBillNotification splitBillNotification =
                        gson.fromJson(dataJson, SplitBillNotification.class);
                // The split-bill callback receives only the data payload, with no title, body or
                // id.
                notificationActions.onSplitBillNotification(splitBillNotification);
            } else if (notificationType.equalsIgnoreCase(NotificationType.FUNDS_REQUEST.name())) {
                // if user hasn't logged in
                if (app.getDataManager().getBankingUserName() == null) {
                    notificationActions.onUserNotLoggedIn();

                    return;
                }

                RequestPaymentNotification requestPaymentNotification = gson.fromJson(strNotification, RequestPaymentNotification.class);
                RequestPayment requestPayment =
                        gson.fromJson(dataJson, RequestPayment.class);
                try {
                    // The request is shown only when the logged-in user is the payer named in the
                    // payload, compared ignoring case. For example, user "userA" sees a request
                    // whose payer is "USERA" but not one for "userB".
                    if(app.getDataManager().getBankingUserName().equalsIgnoreCase(requestPayment.getPayerUserName()))
                        notificationActions.onRequestPayment(requestPaymentNotification);

                    // Returning inside the try ends handling whether or not the user matched.
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("notification", ex.getMessage());
                }
            } else if (notificationType.equalsIgnoreCase(NotificationType.PAYMENT.name())) {
                // nothing to do for payment notifications
            } else if (notificationType.equalsIgnoreCase(NotificationType.CUSTOMER_DEVICE_LOGOUT_NOTIFICATION.name())) {
                // Device logout is dispatched whether or not a user name is stored.
                notificationActions.onDeviceLogout();
            } else {
                // Unrecognized or missing types become a generic popup for logged-in users. It
                // carries the raw createdDate string and the id still as a string.
                if (app.getDataManager().getBankingUserName() == null) {
                    return;
                }

                try {
                    String strDate = remoteMessage.getData().get("createdDate");

                    notificationActions.onNotificationPopup(strDate, notificationMsg.getBody(), notificationMsg.getTitle(), notificationId, notificationMsg.getImage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("notification", ex.getMessage());
                }

            }
        }
    }
}
