package kh.ipay.mobile.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.common.ActSplashScreen;

/** A11: the PIN lock screen at start and after a minute away, its wrong-PIN count-down, and changing the PIN. */
@RunWith(RobolectricTestRunner.class)
public class ActPinTest {

    private Backend backend;
    private IPayApplication app;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        app = (IPayApplication) RuntimeEnvironment.getApplication();
        signIn("dara", "Dara@2024");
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
        Intent lock = startedForResult(splash, ActPin.class);
        ActPin pin = Robolectric.buildActivity(ActPin.class, lock).setup().get();
        type(pin, "2580");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("Active", app.getSettings().getSessionState());
        shadowOf(splash).receiveResult(lock, Activity.RESULT_OK, null);
        openHome();
    }

    @Test
    public void fiveWrongPinsSignTheUserOut() throws Exception {
        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        ActPin pin = Robolectric.buildActivity(ActPin.class, startedForResult(splash, ActPin.class)).setup().get();
        type(pin, "1111");
        assertEquals(pin.getString(R.string.pin_mismatch) + " 4 " + pin.getString(R.string.attempts_pending), errorShown());
        for (int i = 0; i < 4; i++) {
            type(pin, "1111");
        }
        assertEquals(pin.getString(R.string.pin_error_log_again), errorShown());
        Harness.follow(ActMainScreen.class);
        assertTrue(backend.getLog().contains("PUT /oauth/revoke"));
        assertFalse(tokenStillWorks());
        assertEquals(null, app.getSettings().getUserId());
    }

    @Test
    public void changingThePinAsksForTheOldOneFirst() {
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        clickText(settings, "Change PIN");
        ActPin pin = Robolectric.buildActivity(ActPin.class, startedForResult(settings, ActPin.class)).setup().get();
        type(pin, "1111");
        assertEquals(pin.getString(R.string.invalid_pin) + "\n4" + pin.getString(R.string.attempts_pending), errorShown());
        type(pin, "2580");
        type(pin, "4321");
        type(pin, "4321");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertEquals("4321", app.getSettings().getPin());
    }

    @Test
    public void aMinuteInTheBackgroundLocksTheApp() {
        ActivityController<ActHomeTabs> home;
        synchronized (backend.state) {
            home = Robolectric.buildActivity(ActHomeTabs.class).setup();
        }
        home.pause().stop();
        // The phone's clock moves on: the app went to the background 61 s ago.
        app.getSettings().setPauseTime(String.valueOf(System.currentTimeMillis() - 61000));
        home.restart().start().resume();
        assertEquals(905, startedForResult(home.get(), ActPin.class).getIntExtra("security_type", 0));
    }

    /** Whether the stand-in still accepts the access token the user signed in with. */
    private boolean tokenStillWorks() throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(backend.getBaseUrl() + "customers/dara").openConnection();
        call.setRequestProperty("Authorization", "Bearer " + tokenOnServer);
        return call.getResponseCode() == 200;
    }

    private String tokenOnServer;

    /** Signs in the way ActLogin does: the token endpoint, then the tokens on the app's account. */
    private void signIn(String user, String password) {
        String[] reply = new String[1];
        app.getLoginService(app).login(user, password, (response, code) -> reply[0] = response);
        Harness.await(() -> reply[0] != null);
        IsLoginSuccess tokens = new Gson().fromJson(reply[0], IsLoginSuccess.class);
        Account account = new Account(user, "kh.loits");
        AccountManager accounts = AccountManager.get(app);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, "kh.loits.ipay", tokens.getAccess_token());
        accounts.setUserData(account, "refresh_token", tokens.getRefresh_token());
        app.getSettings().setAccessToken(tokens.getAccess_token());
        app.getSettings().setRefreshToken(tokens.getRefresh_token());
        app.getSettings().setLoginName(user);
        app.getSettings().setLoggedIn(true);
        tokenOnServer = tokens.getAccess_token();
    }

    private static Intent startedForResult(Activity screen, Class<?> target) {
        Intent[] started = new Intent[1];
        Harness.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && target.getName().equals(next.intent.getComponent().getClassName())) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static String errorShown() {
        Intent[] error = new Intent[1];
        Harness.await(() -> {
            Intent next = Harness.nextStarted();
            if (next != null && ActErrorPage.class.getName().equals(next.getComponent().getClassName())) {
                error[0] = next;
            }
            return error[0] != null;
        });
        return error[0].getStringExtra("message");
    }

    private static void type(ActPin pin, String digits) {
        int[] keys = {R.id.button_security_0, R.id.button_security_1, R.id.button_security_2, R.id.button_security_3,
                R.id.button_security_4, R.id.button_security_5, R.id.button_security_6, R.id.button_security_7,
                R.id.button_security_8, R.id.button_security_9};
        for (char digit : digits.toCharArray()) {
            pin.findViewById(keys[digit - '0']).performClick();
        }
    }

    private static void clickText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Opens the home screen the app started. The stand-in is held while it comes up, as a phone's
     * first frame comes before the network's answers.
     */
    private ActHomeTabs openHome() {
        Intent[] home = new Intent[1];
        Harness.await(() -> {
            for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
                if (ActHomeTabs.class.getName().equals(next.getComponent().getClassName())) {
                    home[0] = next;
                }
            }
            return home[0] != null;
        });
        synchronized (backend.state) {
            return Robolectric.buildActivity(ActHomeTabs.class, home[0]).setup().get();
        }
    }

}
