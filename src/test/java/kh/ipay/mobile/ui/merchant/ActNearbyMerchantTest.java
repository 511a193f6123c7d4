package kh.ipay.mobile.ui.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.customui.BubbleSeekBar.BubbleSeekBar;
import kh.ipay.mobile.ui.settings.ActPin;

/** C3: merchants near the phone, from the home screen, within the chosen range; one is picked to pay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ActNearbyMerchantTest {

    static final String PIN = "2468";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        signIn(backend);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void nearbyMerchantsWithinRangeArePaid() {
        enableGps();

        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        withText(home, "Merchants").performClick();
        ActNearbyMerchant nearby = Harness.follow(ActNearbyMerchant.class);

        // The phone stands at Wat Phnom: within 1 km are the coffee shop on the riverside and the
        // parking by the central market; the supermarket is 2.5 km away.
        standAtWatPhnom();
        Harness.await(() -> texts(nearby).contains("Brown Coffee"));
        assertTrue(texts(nearby).containsAll(Arrays.asList("Food and drink", "Services", "City Parking")));
        assertFalse(texts(nearby).contains("Lucky Supermarket"));

        slideTo(nearby.distanceSeekBar, 3);
        Harness.await(() -> texts(nearby).contains("Lucky Supermarket"));
        assertFalse(texts(nearby).contains("Angkor Books"));

        // A search by name reaches merchants anywhere; clearing it brings the nearby list back.
        SearchView search = nearby.findViewById(R.id.merchantSearch);
        search.setQuery("books", false);
        Harness.await(() -> texts(nearby).contains("Angkor Books") && !texts(nearby).contains("Brown Coffee"));
        search.setQuery("", false);
        Harness.await(() -> texts(nearby).contains("Brown Coffee") && !texts(nearby).contains("Angkor Books"));

        clickable(withText(nearby, "Brown Coffee")).performClick();
        Intent pay = Harness.nextStarted();
        assertEquals(ActPayment.class.getName(), pay.getComponent().getClassName());
        assertEquals(101, pay.getIntExtra("id", 0));
        assertEquals("Search_merchant", pay.getStringExtra("payee_type"));
        ActPayment payment = Robolectric.buildActivity(ActPayment.class, pay).setup().get();
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);
        payAtBranch(payment, "Riverside", "4.50");
        Harness.follow(ActPaymentSuccessPopUp.class);
        assertEquals(495.50, wallet.balance, 0.001);
        assertEquals(4.50, backend.state.merchantAccounts.get("MUP200001").balance, 0.001);
    }

    /** The app may use the location, and the GPS is on. */
    public static void enableGps() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The GPS puts the phone at Wat Phnom, Phnom Penh. */
    public static void standAtWatPhnom() {
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(11.5762);
        here.setLongitude(104.9230);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(here);
    }

    /** Drags the range slider to the value (km), as a finger would. */
    private static void slideTo(BubbleSeekBar bar, float km) {
        assertTrue("slider not laid out", bar.getWidth() > 0);
        // The track runs between two thumb widths (16 dp) in from each side, 1 to 10 km.
        float inset = 16 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + inset;
        float right = bar.getWidth() - bar.getPaddingRight() - inset;
        float x = left + (right - left) * (km - 1) / 9f;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** On the merchant payment screen: the branch shown, USD, the amount, then summary, PIN and pay. */
    public static void payAtBranch(ActPayment payment, String branch, String amount) {
        Harness.await(() -> texts(payment).contains(branch) && !payment.remarkInput.getText().toString().isEmpty());
        payment.usdButton.performClick();
        Harness.await(() -> payment.maxPerTransactionText.getText().toString().startsWith("USD"));
        payment.amountInput.setText(amount);
        confirmWithPin(payment);
    }

    /** Pay, then the summary's Confirm and the customer's PIN. */
    static void confirmWithPin(ActPayment payment) {
        // The payer's accounts, which the summary reads, and the purposes each arrive in their own answer.
        Harness.await(() -> payment.accountsLoaded && !payment.remarkInput.getText().toString().isEmpty());
        payment.submitButton.performClick();
        answer(payment, Harness.follow(ActPaymentSummary.class), "Confirm");
        enterPin(payment);
    }

    /** The PIN screen the payment opens, with the customer's PIN typed in. */
    static void enterPin(ActPayment payment) {
        ActPin pin = Harness.follow(ActPin.class);
        for (char digit : PIN.toCharArray()) {
            clickable(withText(pin, String.valueOf(digit))).performClick();
        }
        answer(payment, pin, null);
    }

    /** Clicks the button (if any) on a screen started for a result and hands its result back. */
    static void answer(Activity caller, Activity screen, String button) {
        if (button != null) {
            clickable(withText(screen, button)).performClick();
        }
        Harness.handBack(caller, screen);
    }

    /** Signs the test customer in as ActLogin does (tokens, account, session, PIN), with the profile as home keeps it. */
    public static void signIn(Backend backend) {
        Harness.signInWithPin(backend, PIN);
    }

    /** Every text shown on the screen. */
    public static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts, null);
        return texts;
    }

    /** The shown view whose text is exactly this. */
    public static View withText(Activity screen, String text) {
        List<View> found = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), new ArrayList<>(), view -> {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                found.add(view);
            }
        });
        assertFalse("no view shows " + text, found.isEmpty());
        return found.get(0);
    }

    /** The view itself or the nearest parent that takes clicks. */
    public static View clickable(View view) {
        View at = view;
        while (at != null && !at.hasOnClickListeners()) {
            at = at.getParent() instanceof View ? (View) at.getParent() : null;
        }
        assertNotNull("nothing takes the click", at);
        return at;
    }

    private static void collect(View view, List<String> texts, java.util.function.Consumer<View> visit) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (visit != null) {
            visit.accept(view);
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, visit);
            }
        }
    }
}
