/*
 * Covers the notification inbox against a backend seeded in setUp with three payment requests and
 * two plain notices for the test customer. Their timestamps are set apart so the order is fixed.
 * The first test checks the home badge, how requests are grouped and cut short in the inbox,
 * opening a notice, its read flag on the backend, See All, and the badge after returning home. The
 * second creates a payment request through the API, pays it as the payer, and checks the balance
 * and the notice status. texts and collect search the visible view tree by exact text, and read
 * checks backend state under its lock.
 */
package kh.ipay.mobile.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentSuccessPopUp;

/**
 * B5: the bell opens the inbox, payment requests first; opening a notice shows it and marks it read, and the badge
 * drops; an open payment request opens on the payment screen and is paid there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ActNotificationTest {

    private Backend backend;
    private State.Customer dara;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        // This customer record lives in the backend's state, so notices added here and read flags
        // set by the server are seen by both.
        dara = backend.state.customers.get(State.TEST_USER);
        long now = System.currentTimeMillis();
        // Request i is i minutes old, so request 1 is the newest and request 3 the oldest; their
        // ids are 11, 12 and 13.
        for (int i = 1; i <= 3; i++) {
            notice(10 + i, "FUNDS_REQUEST", "Payment request " + i, "Bopha requests USD " + i + ".00", now - i * 60000);
        }
        // At 30 seconds this notice is the newest of all; the one below, at 90 seconds, falls
        // between request 1 and request 2. Neither has a type.
        notice(21, null, "Maintenance tonight", "The app is offline from 1 to 2 am.", now - 30000);
        notice(22, null, "New rewards", "Earn points on every bill you pay.", now - 90000);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void inboxListsRequestsAndNoticesAndOpeningOneMarksItRead() {
        ActivityController<ActHomeTabs> home = Harness.signInToHomeController(backend);
        TextView badge = home.get().findViewById(R.id.tvNotificationCount);
        // Five unread notices were seeded, so the badge must read 5; contentEquals compares the
        // CharSequence directly.
        Harness.await(() -> "5".contentEquals(badge.getText()));

        home.get().findViewById(R.id.ivHomeBarRight).performClick();
        // The started intent is rebuilt into a controller so the inbox can later be paused and
        // destroyed.
        ActivityController<ActNotification> inbox = Robolectric.buildActivity(ActNotification.class,
                Harness.awaitStarted(ActNotification.class)).setup();
        View list = inbox.get().findViewById(R.id.rvNotificationsSegments);
        // Waiting for a plain notice shows that both sections have rendered.
        Harness.await(() -> !texts(list, "Maintenance tonight").isEmpty());
        // The two newest payment requests come first, under their heading, with "See all" for the third.
        assertEquals(1, texts(list, inbox.get().getString(R.string.payment_requests)).size());
        assertEquals(1, texts(list, "Payment request 1").size());
        assertEquals(1, texts(list, "Payment request 2").size());
        // Only two requests show before See All, so the oldest, request 3, is absent.
        assertEquals(0, texts(list, "Payment request 3").size());
        assertEquals(1, texts(list, "New rewards").size());

        ((View) texts(list, "Maintenance tonight").get(0).getParent()).performClick();
        // startedForResult requires that the inbox launched the popup for a result.
        Intent opened = Harness.startedForResult(inbox.get(), ActNotificationPopUp.class);
        ActNotificationPopUp popUp = Robolectric.buildActivity(ActNotificationPopUp.class, opened).setup().get();
        assertEquals("Maintenance tonight", ((TextView) popUp.findViewById(R.id.tvNotificationHeader)).getText().toString());
        assertEquals("The app is offline from 1 to 2 am.", ((TextView) popUp.findViewById(R.id.tvNotificationMessage)).getText().toString());
        // Opening the notice marks id 21 read on the server, which read polls in shared state.
        Harness.await(() -> read(21));
        popUp.findViewById(R.id.tvDismiss).performClick();
        assertTrue(popUp.isFinishing());

        // "See all" lists every payment request.
        texts(list, "See All").get(0).performClick();
        // After See All, request 3 appears and plain notices are no longer listed.
        Harness.await(() -> texts(list, "Payment request 3").size() == 1);
        assertEquals(0, texts(list, "Maintenance tonight").size());

        // Back home, the badge counts one fewer.
        inbox.pause().stop().destroy();
        home.pause().resume();
        Harness.await(() -> "4".contentEquals(badge.getText()));
    }

    @Test
    public void anOpenPaymentRequestIsPaidFromTheInbox() throws Exception {
        // Dara asks Bopha for USD 25.00; Bopha opens the request in her inbox and pays it.
        HttpURLConnection ask = Harness.call(backend, "payment-requests", "POST",
                "Bearer " + Harness.login(State.TEST_USER, State.TEST_PASSWORD).getAccess_token());
        ask.setRequestProperty("Content-Type", "application/json");
        ask.setDoOutput(true);
        // The body names the requester's and the payer's first accounts by upid, with USD 25 and a
        // remark.
        ask.getOutputStream().write(("{\"requestUpId\":\"" + dara.accounts.get(0).upid + "\",\"payerUserName\":\"bopha\","
                + "\"payerUpId\":\"" + backend.state.customers.get("bopha").accounts.get(0).upid + "\","
                + "\"currencyType\":\"USD\",\"requestAmount\":25,\"remark\":\"dinner\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, ask.getResponseCode());

        ActHomeTabs home = Harness.openHomeAs(backend, "bopha", "Bopha@2024");
        home.findViewById(R.id.ivHomeBarRight).performClick();
        ActNotification inbox = Harness.follow(ActNotification.class);
        View list = inbox.findViewById(R.id.rvNotificationsSegments);
        Harness.await(() -> !texts(list, "Payment request").isEmpty());
        ((View) texts(list, "Payment request").get(0).getParent()).performClick();
        ActPayment pay = Harness.follow(ActPayment.class);
        // The amount comes from the request and is shown with two decimals.
        assertEquals("25.00", Harness.textOf(pay, R.id.etAmount));
        // The limit text starting with USD shows that the payer's limits loaded before paying.
        Harness.await(() -> Harness.textOf(pay, R.id.per_max_amount).startsWith("USD"));
        Harness.payWithPin(pay, "2468");
        Harness.follow(ActPaymentSuccessPopUp.class);
        // 525.00 is the requester's first account after receiving 25, which means it started at
        // 500.
        assertEquals(525.00, dara.accounts.get(0).balance, 0.001);
        // The payer's first notice is the request, and its data map must now carry status PAID.
        assertEquals("PAID", ((Map<?, ?>) backend.state.customers.get("bopha").notices.get(0).data).get("status"));
    }

    /**
     * Builds a notice whose read flag keeps its default false and appends it to the customer's
     * list.
     */
    private void notice(int id, String type, String title, String body, long time) {
        State.Notice notice = new State.Notice();
        notice.id = id;
        notice.type = type;
        notice.title = title;
        notice.body = body;
        notice.time = time;
        dara.notices.add(notice);
    }

    private boolean read(int id) {
        // Locking on the state object gives a consistent view of the list while a server thread
        // may be changing it.
        synchronized (backend.state) {
            return dara.notices.stream().anyMatch(notice -> notice.id == id && notice.read);
        }
    }

    /**
     * Returns every visible TextView under view whose text equals text exactly, or an empty list.
     */
    private static List<TextView> texts(View view, String text) {
        List<TextView> found = new ArrayList<>();
        collect(view, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        // Hidden views are skipped, so a row that is not visible counts as absent.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && text.contentEquals(((TextView) view).getText())) {
            found.add((TextView) view);
        }
        // The ViewGroup test is part of the loop condition, so a leaf view ends the recursion at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text, found);
        }
    }
}
