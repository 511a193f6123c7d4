package kh.ipay.mobile.util.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActSplashScreen;
import kh.ipay.mobile.ui.iad.ActViewiAd;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.notifications.ActNotification;
import kh.ipay.mobile.ui.notifications.ActNotificationLogoutPopup;
import kh.ipay.mobile.ui.notifications.ActNotificationPopUp;

/**
 * B5 push: the host's push token reaches the stand-in with the device registration, and each
 * kind of push message the home screen receives opens its dialog or screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessageServiceTest {

    /**
     * A new Backend per test, so each test starts from a new State and leaves no tokens, notices
     * or devices behind for the next.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void eachPushOpensItsDialogOrScreen() {
        // The host hands the app its push token (firebase-messaging's onNewToken) before sign-in.
        Robolectric.setupService(FirebaseMessageService.class).onNewToken("fcm-token-dara-phone");
        // The notice with id 41 added here is the one the GENERAL push later names by
        // notificationId "41"; the test then waits for its read flag.
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        State.Notice notice = new State.Notice();
        notice.id = 41;
        notice.title = "Maintenance tonight";
        dara.notices.add(notice);
        Harness.signInToHome(backend);
        // The token only reaches the server with the device registration during sign-in, so the
        // test polls until the record holds a non-empty token instead of asserting at once.
        Harness.await(() -> pushTokenOnServer(dara) != null);
        assertEquals("fcm-token-dara-phone", pushTokenOnServer(dara));
        Harness.drain();

        // The asserted upid "MUP300001" is not in the push data; only the instrument reference
        // "WEB-700001" is.
        push("WEB_PAYMENT", "{\"instrumentReference\":\"WEB-700001\"}", "Angkor Mart Online", "Pay your order");
        assertEquals("Angkor Mart Online", dialogText(R.id.tvTitle));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Intent payment = Harness.awaitStarted(ActPayment.class);
        assertEquals("Web_merchant", payment.getStringExtra("payee_type"));
        assertEquals("MUP300001", payment.getStringExtra("upid"));

        push("IAD_NOTIFICATION", "{\"adId\":1}", "Deal of the day", "Two for one");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(1, Harness.awaitStarted(ActViewiAd.class).getIntExtra("adNo", 0));

        // The dialog message is built from the data: name "Bopha", currency "USD" and amount "5"
        // give "Bopha requested USD 5". Only that start is checked.
        push("BILL_SPLIT", "{\"name\":\"Bopha\",\"currencyType\":\"USD\",\"txnAmount\":\"5\"}", "Bill split", "");
        assertTrue(dialogText(R.id.tvmessage).startsWith("Bopha requested USD 5"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Harness.awaitStarted(ActNotification.class);

        push("FUNDS_REQUEST", "{\"payerUserName\":\"dara\",\"requestAmount\":3}", "Payment request", "Bopha requests USD 3.00");
        // This kind opens no dialog. It goes straight to the notification list with the
        // payment-request filter on.
        assertTrue(Harness.awaitStarted(ActNotification.class).getBooleanExtra("showOnlyPaymentRequests", false));

        push("SCHEDULE_PAYMENT", "{\"paymentType\":\"SHEDULE_PAYMENT_FUND_TRANSFER\",\"isBankAccountBased\":\"N\","
                + "\"payeeMobileNo\":\"85570112233\",\"transactionAmount\":10,\"txnCurrencyType\":\"USD\"}", "Scheduled payment", "Due today");
        // The transactionAmount 10 in the data arrives as the string "10.00", with two decimals.
        Intent scheduled = Harness.awaitStarted(ActPayment.class);
        assertEquals("Fund_transfer", scheduled.getStringExtra("payee_type"));
        assertEquals("10.00", scheduled.getStringExtra("amount"));

        push("PAYMENT", "{}", "Payment received", "USD 4.00 from Bopha");
        // A PAYMENT push starts nothing. After idling, no activity is waiting to be started.
        Harness.idle(100);
        assertNull(Harness.nextStarted());

        // Built by hand to add notificationId "41", matching notice.id above.
        Bundle general = message("GENERAL", null, "Maintenance tonight", "The app is offline from 1 to 2 am.");
        general.putString("notificationId", "41");
        Harness.push(general);
        assertEquals("The app is offline from 1 to 2 am.", Harness.awaitStarted(ActNotificationPopUp.class).getStringExtra("body"));
        Harness.await(() -> {
            // The server thread runs each handler under synchronized(state), so the read flag is
            // read under the same lock.
            synchronized (backend.state) {
                return notice.read;
            }
        });

        // Passing null data leaves out the "data" key entirely.
        push("CUSTOMER_DEVICE_LOGOUT_NOTIFICATION", null, "Logged out", "Signed in on another phone");
        Harness.awaitStarted(ActNotificationLogoutPopup.class);
    }

    @Test
    public void aPushTappedWhileSignedOutOpensOnceSignedIn() {
        // Tapped while signed out, the push opens the app, which asks the customer to sign in first.
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), ActSplashScreen.class)
                .putExtras(message("PAYMENT", "{}", "Payment received", "USD 4.00 from Bopha"));
        // No one is signed in yet, so the splash screen sends the customer to the error page with
        // the "not logged" text.
        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class, tapped).create().get();
        assertEquals(splash.getString(R.string.not_logged), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));

        // Signed in, leaving mobile banking goes home and shows the push kept for later.
        Harness.signInCustomer(backend);
        // Leaving the mobile banking hub goes home, where the push kept from the splash launch is
        // finally shown.
        Harness.openMBankingHub().onBackPressed();
        assertEquals("USD 4.00 from Bopha", Harness.awaitStarted(ActNotificationPopUp.class).getStringExtra("body"));
    }

    private String pushTokenOnServer(State.Customer customer) {
        synchronized (backend.state) {
            // Null and empty both give null, so the await above keeps waiting while the record
            // holds an empty token.
            return customer.pushToken == null || customer.pushToken.isEmpty() ? null : customer.pushToken;
        }
    }

    private static void push(String type, String data, String title, String body) {
        Harness.push(message(type, data, title, body));
    }

    /** A data message as the server sends it: its kind, the kind's data and the title and body. */
    private static Bundle message(String type, String data, String title, String body) {
        Bundle message = new Bundle();
        message.putString("notificationType", type);
        if (data != null) {
            message.putString("data", data);
        }
        // Title and body are spliced in without escaping, so the texts used here must hold no
        // quote or backslash.
        message.putString("notification", "{\"title\":\"" + title + "\",\"body\":\"" + body + "\"}");
        return message;
    }

    private static String dialogText(int id) {
        // Reads from the dialog shown most recently. The cast requires the id to name a TextView
        // in that dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
