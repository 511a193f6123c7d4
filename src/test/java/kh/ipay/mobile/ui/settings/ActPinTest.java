/*
 * Covers the PIN lock screen. setUp signs in, keeps the access token, stores PIN 2580 and marks it
 * created, so each test starts signed in with a known PIN. The tests cover unlocking from the
 * splash screen, five wrong PINs signing the user out, and changing the PIN. They also check that
 * wrong old PINs keep counting when the change screen is reopened, and that the app locks after
 * over a minute in the background. Errors are read from the ActErrorPage that each wrong entry
 * starts. tearDown stops the backend.
 */
package kh.ipay.mobile.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.common.ActSplashScreen;
import kh.ipay.mobile.util.AppSettings;

/** A11: the PIN lock screen at start and after a minute away, its wrong-PIN count-down, and changing the PIN. */
@RunWith(RobolectricTestRunner.class)
public class ActPinTest {

    private Backend backend;
    private IPayApplication app;
    /**
     * The bearer token from sign-in. tokenStillWorks uses it to see whether the backend revoked
     * it.
     */
    private String tokenOnServer;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        app = (IPayApplication) RuntimeEnvironment.getApplication();
        tokenOnServer = Harness.signIn(backend, false);
        app.getSettings().setPin("2580");
        app.getSettings().markPinCreated();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theRightPinUnlocksTheAppAtStart() {
        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        // The intent the splash screen started, reused so ActPin runs with the app's own extras.
        Intent lock = Harness.startedForResult(splash, ActPin.class);
        ActPin pin = Robolectric.buildActivity(ActPin.class, lock).setup().get();
        Harness.typePin(pin, "2580");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("Active", app.getSettings().getSessionState());
        shadowOf(splash).receiveResult(lock, Activity.RESULT_OK, null);
        Harness.followHome(backend);
    }

    @Test
    public void fiveWrongPinsSignTheUserOut() throws Exception {
        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        ActPin pin = Robolectric.buildActivity(ActPin.class, Harness.startedForResult(splash, ActPin.class)).setup().get();
        Harness.typePin(pin, "1111");
        // The first wrong PIN leaves 4 tries, so the count starts at 5.
        assertEquals(pin.getString(R.string.pin_mismatch) + " 4 " + pin.getString(R.string.attempts_pending), errorShown());
        // Four more wrong entries make five in all, which triggers the sign-out message.
        for (int i = 0; i < 4; i++) {
            Harness.typePin(pin, "1111");
        }
        assertEquals(pin.getString(R.string.pin_error_log_again), errorShown());
        Harness.follow(ActMainScreen.class);
        assertTrue(backend.getLog().contains("PUT /oauth/revoke"));
        // The server no longer accepts the token, and the local user id is cleared below.
        assertFalse(tokenStillWorks());
        assertEquals(null, app.getSettings().getUserId());
    }

    @Test
    public void changingThePinAsksForTheOldOneFirst() {
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        Harness.clickText(settings, "Change PIN");
        ActPin pin = Robolectric.buildActivity(ActPin.class, Harness.startedForResult(settings, ActPin.class)).setup().get();
        Harness.typePin(pin, "1111");
        // The change-PIN screen words its error differently, with a newline and no space before
        // the count.
        assertEquals(pin.getString(R.string.invalid_pin) + "\n4" + pin.getString(R.string.attempts_pending), errorShown());
        // The old PIN first, then the new one twice: once to enter and once to confirm.
        Harness.typePin(pin, "2580");
        Harness.typePin(pin, "4321");
        Harness.typePin(pin, "4321");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(app.getSettings().pinMatches("4321"));
        // The stored "pin" value must not contain the plain digits. The default "4321" also makes
        // a missing key fail this check.
        assertFalse(pin.getSharedPreferences(AppSettings.PREFS_NAME, 0).getString("pin", "4321").contains("4321"));
    }

    @Test
    public void wrongOldPinsCountOnWhenChangePinIsOpenedAgain() {
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        Harness.clickText(settings, "Change PIN");
        ActPin pin = Robolectric.buildActivity(ActPin.class, Harness.startedForResult(settings, ActPin.class)).setup().get();
        // Four wrong old PINs leave one try.
        for (int i = 0; i < 4; i++) {
            Harness.typePin(pin, "1111");
        }
        Harness.drain();
        Harness.clickText(settings, "Change PIN");
        ActPin again = Robolectric.buildActivity(ActPin.class, Harness.startedForResult(settings, ActPin.class)).setup().get();
        // A new ActPin instance gets the fifth wrong PIN, and the user is still signed out. The
        // count therefore survives outside the screen.
        Harness.typePin(again, "1111");
        Harness.follow(ActMainScreen.class);
        assertTrue(backend.getLog().contains("PUT /oauth/revoke"));
    }

    @Test
    public void aMinuteInTheBackgroundLocksTheApp() {
        ActivityController<ActHomeTabs> home = Harness.startHome(backend, null);
        home.pause().stop();
        // The phone's clock moves on: the app went to the background 61 s ago.
        app.getSettings().setPauseTime(String.valueOf(System.currentTimeMillis() - 61000));
        home.restart().start().resume();
        // On resume the lock screen starts with security_type 905, unlike the 100 seen after a
        // login.
        assertEquals(905, Harness.startedForResult(home.get(), ActPin.class).getIntExtra("security_type", 0));
    }

    /** Whether the stand-in still accepts the access token the user signed in with. */
    private boolean tokenStillWorks() throws Exception {
        // A 200 means the token was still accepted.
        return Harness.call(backend, "customers/dara", "GET", "Bearer " + tokenOnServer).getResponseCode() == 200;
    }

    private static String errorShown() {
        return Harness.awaitStarted(ActErrorPage.class).getStringExtra("message");
    }
}
