/*
 * Drives the "Contacts and pay" screen over a contacts provider that returns fixed rows.
 * READ_CONTACTS is granted so the app can read them. Rows are worked with synthetic touch events
 * on the RecyclerView: a left swipe on a customer asks them for money, a right swipe pays them,
 * and a right swipe on a non-customer opens an SMS invite. Other tests check four cases. The
 * swiped row is paid even if another row is touched while it slides off, and a drag out and back
 * pays no one. Proceeding before the limits load waits for the last chosen currency. swipe, drag,
 * row and started are shared helpers. drag builds the gesture, and started polls the intents the
 * app started.
 */
package kh.ipay.mobile.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;

/**
 * Contacts and pay (C12), from the home screen: the phone's contacts that are customers are
 * marked; one is asked for money (the request reaches them as a FUNDS_REQUEST notice), then paid,
 * and a contact who is no customer is invited by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActShareTest {

    /** The phone's contacts provider, with the rows a test puts in: {contact id, name, number}. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row is {contact id, display name, number}, matching the column order of the cursor
         * built in query.
         */
        static final String[][] ROWS = {
                {"1", "Bopha Keo", "011 223 344"},
                {"2", "Mom", "012 999 888"},
        };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : ROWS) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored: inserts give null, and delete and update change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void requestMoneyFromPayAndInviteContacts() throws Exception {
        Backend backend = Harness.startBackend();
        ActShare share = openShare(backend, PhoneContacts.class);
        RecyclerView list = share.findViewById(R.id.contactList);

        // Bopha is a customer: she is on the iPay tab. Swiping her row left asks her for money.
        Harness.await(() -> Harness.findText(list, "Bopha Keo") != null);
        // A negative share moves left, here by 60% of the list's width.
        swipe(list, "Bopha Keo", -0.6f);
        ActRequestPayment request = Harness.follow(ActRequestPayment.class);
        assertEquals("Bopha Keo", ((EditText) request.findViewById(R.id.etReceiverName)).getText().toString());
        request.findViewById(R.id.btnCurUsd).performClick();
        Harness.await(() -> String.valueOf(((com.google.android.material.textfield.TextInputLayout)
                request.findViewById(R.id.lytReqAmount)).getHint()).contains("USD"));
        EditText amount = request.findViewById(R.id.etRequestingAmount);
        amount.setText("5000");
        request.findViewById(R.id.btnRequestProceed).performClick();
        // 5000 is above the USD 1000 maximum, so the field shows an error and no request is sent.
        assertEquals(request.getString(R.string.requesting_amount_maximum) + " USD 1000", String.valueOf(amount.getError()));
        amount.setText("25");
        ((EditText) request.findViewById(R.id.etRequestRemark)).setText("dinner");
        request.findViewById(R.id.btnRequestProceed).performClick();
        ActErrorPage sent = Harness.follow(ActErrorPage.class);
        assertNotNull(Harness.findText(sent.getWindow().getDecorView(), sent.getString(R.string.request_money_success)));
        // The backend is fresh, so the first notice is this request.
        State.Notice notice = backend.state.customers.get("bopha").notices.get(0);
        assertEquals("FUNDS_REQUEST", notice.type);
        // Compared as the Double 25.0. An Integer 25 would not equal it.
        assertEquals(25.0, ((Map<?, ?>) notice.data).get("requestAmount"));
        assertEquals("Dara Sok", ((Map<?, ?>) notice.data).get("name"));

        // Swiping her row right pays her.
        swipe(list, "Bopha Keo", 0.6f);
        Intent pay = started(ActPayment.class);
        assertEquals("Customer_payment", pay.getStringExtra("payee_type"));
        assertEquals(backend.state.customers.get("bopha").accounts.get(0).upid, pay.getStringExtra("upid"));
        // Checks that ActPayment can be created, started and resumed with the swipe's intent.
        Robolectric.buildActivity(ActPayment.class, pay).setup();

        // Mom is not a customer: she is on the other tab, and swiping her row right invites her by SMS.
        share.findViewById(R.id.btnNonIpay).performClick();
        Harness.await(() -> Harness.findText(list, "Mom") != null);
        swipe(list, "Mom", 0.6f);
        // null takes the first started intent of any kind, since the SMS view is not an app
        // screen.
        Intent sms = started(null);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:012 999 888", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("https://bit.ly/2HiEYJ6"));
    }

    /** The phone's contacts when two of them are customers. */
    public static class TwoCustomers extends PhoneContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new String[]{"1", "Bopha Keo", "011 223 344"});
            cursor.addRow(new String[]{"3", "Sophea Chan", "070 112 233"});
            return cursor;
        }
    }

    @Test
    public void swipingRightPaysTheSwipedContactWhenAnotherRowIsTouchedMeanwhile() throws Exception {
        Backend backend = Harness.startBackend();
        ActShare share = openShare(backend, TwoCustomers.class);
        RecyclerView list = share.findViewById(R.id.contactList);
        Harness.await(() -> Harness.findText(list, "Bopha Keo") != null && Harness.findText(list, "Sophea Chan") != null);

        // Bopha's row is swiped right, and a finger lands on Sophea's row while Bopha's slides off.
        drag(list, "Bopha Keo", 0.6f);
        View sophea = row(list, "Sophea Chan");
        long now = SystemClock.uptimeMillis();
        // A finger goes down at the middle of Sophea's row with no matching UP.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() / 2f, sophea.getY() + sophea.getHeight() / 2f, 0));
        // Two seconds lets the slide finish and the payment screen start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The payment goes to the swiped row, not to the row touched meanwhile.
        assertEquals(backend.state.customers.get("bopha").accounts.get(0).upid, started(ActPayment.class).getStringExtra("upid"));
    }

    @Test
    public void aRowDraggedOutAndBackToWhereItStartedPaysNoOne() throws Exception {
        Backend backend = Harness.startBackend();
        RecyclerView list = openShare(backend, PhoneContacts.class).findViewById(R.id.contactList);
        Harness.await(() -> Harness.findText(list, "Bopha Keo") != null);
        // Run before the gesture so that the nextStarted check at the end only sees screens this
        // drag could start.
        Harness.drain();
        View row = row(list, "Bopha Keo");
        float y = row.getY() + row.getHeight() / 2f;
        float x = list.getWidth() / 2f;
        // One move out and one straight back: drag's even steps would pass through small moves on the way back.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Jumps 60% of the width to the right.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + 0.6f * list.getWidth(), y, 0));
        // Returns to 10 pixels from the start before letting go, so the row ends where it began.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x + 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Harness.nextStarted());
    }

    @Test
    public void proceedingBeforeTheLimitsArriveWaitsForTheChosenCurrency() throws Exception {
        Backend backend = Harness.startBackend();
        // Home is opened first so the app has the customer's accounts. The request screen is then
        // built directly with name, username and upid extras.
        Harness.openHomeWithAccounts(backend);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActRequestPayment.class)
                .putExtra("name", "Bopha Keo").putExtra("username", "bopha")
                .putExtra("upid", backend.state.customers.get("bopha").accounts.get(0).upid);
        ActRequestPayment request = Robolectric.buildActivity(ActRequestPayment.class, intent).setup().get();
        // KHR is chosen right after USD, and Proceed is tapped before any limits have come.
        request.findViewById(R.id.btnCurUsd).performClick();
        request.findViewById(R.id.btnCurKhr).performClick();
        ((EditText) request.findViewById(R.id.etRequestingAmount)).setText("20000");
        request.findViewById(R.id.btnRequestProceed).performClick();
        // Waits for the loading overlay to hide, which ends the wait for limits.
        Harness.await(() -> request.findViewById(R.id.progressBarHolder).getVisibility() == View.GONE);
        // This second Proceed, after loading ends, is the one followed to the success page. The
        // notice then carries KHR, the last currency chosen.
        request.findViewById(R.id.btnRequestProceed).performClick();
        ActErrorPage sent = Harness.follow(ActErrorPage.class);
        assertNotNull(Harness.findText(sent.getWindow().getDecorView(), sent.getString(R.string.request_money_success)));
        assertEquals("KHR", ((Map<?, ?>) backend.state.customers.get("bopha").notices.get(0).data).get("currencyType"));
    }

    /** Signs in with the given phone contacts readable and opens "Contacts and pay". */
    private static ActShare openShare(Backend backend, Class<? extends ContentProvider> contacts) {
        // Registers the provider under the contacts authority, so the app's contact queries reach
        // this class.
        Robolectric.setupContentProvider(contacts, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActHomeTabs home = Harness.openHomeWithAccounts(backend);
        Harness.findText(home.getWindow().getDecorView(), "Contacts and pay").performClick();
        return Harness.follow(ActShare.class);
    }

    /** Drags the contact's row sideways by that share of the list's width and lets go. */
    private static void swipe(RecyclerView list, String name, float share) {
        drag(list, name, share);
        // Two seconds of main-looper time lets the row slide off and any screen it triggers start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** {@link #swipe} without waiting for the row to slide off. */
    private static void drag(RecyclerView list, String name, float share) {
        // Moves from the row's middle, starting at half the list's width, in four equal steps 10
        // ms apart, and lets go at the target at 50 ms. On a list 360 wide with share 0.6, x is
        // 180 and the target is 396, so the moves are at 234, 288, 342 and 396.
        Harness.idle(50);
        View row = row(list, name);
        float y = row.getY() + row.getHeight() / 2f;
        float x = list.getWidth() / 2f;
        float to = x + share * list.getWidth();
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x + (to - x) * step / 4, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** The contact's row in the list. */
    private static View row(RecyclerView list, String name) {
        View row = Harness.findText(list, name);
        // Climbs from the matched text view to the list's direct child, which is the row view that
        // swipe handling moves.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The next screen the app started of that class (any when null). */
    private static Intent started(Class<? extends Activity> screen) {
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        Harness.await(() -> {
            Intent intent = Harness.nextStarted();
            // Intents of other classes are read and passed over, so they are not seen again. With
            // a null class, the first started intent is taken.
            while (intent != null && screen != null && !screen.getName().equals(intent.getComponent().getClassName())) {
                intent = Harness.nextStarted();
            }
            found[0] = intent;
            return intent != null;
        });
        return found[0];
    }
}
