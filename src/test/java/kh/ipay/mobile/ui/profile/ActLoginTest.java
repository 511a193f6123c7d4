package kh.ipay.mobile.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.settings.ActPin;

/** A6: signing in with user name and password, through the post-login checks to home. */
@RunWith(RobolectricTestRunner.class)
public class ActLoginTest {

    private Backend backend;
    private IPayApplication app;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        app = (IPayApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void signInSetsAPinAndOpensHome() {
        ActLogin login = openLogin();
        submit(login, "dara", "Dara@2024");
        Intent pinIntent = startedForResult(login, ActPin.class);
        assertEquals(100, pinIntent.getIntExtra("security_type", 0));
        ActPin pin = Robolectric.buildActivity(ActPin.class, pinIntent).setup().get();
        type(pin, "1357");
        type(pin, "1357");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(login).receiveResult(pinIntent, Activity.RESULT_OK, null);

        openHome();
        assertEquals("1357", app.getSettings().getPin());
        assertEquals(backend.state.customers.get("dara").customerId, app.getSettings().getCustomerId());
        assertTrue(backend.getLog().contains("POST /utility-list/1"));
        Harness.await(() -> backend.getLog().contains("POST /merchants/search-range/1"));
    }

    @Test
    public void wrongPasswordAndAdminAreRefused() {
        ActLogin login = openLogin();
        submit(login, "admin", "whatever");
        assertEquals(login.getString(R.string.error_auth_failed), errorShown());
        assertTrue(backend.getLog().toString(), backend.getLog().isEmpty());

        submit(login, "dara", "wrong");
        assertEquals(login.getString(R.string.error_auth_failed), errorShown());
        assertEquals(1, backend.state.customers.get("dara").failedLogins);
    }

    private ActLogin openLogin() {
        ActMainScreen main = Robolectric.buildActivity(ActMainScreen.class,
                new Intent(app, ActMainScreen.class).putExtra("try_me", "show")).setup().get();
        main.findViewById(R.id.btnLogin).performClick();
        return Harness.follow(ActLogin.class);
    }

    private static void submit(ActLogin login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    private static String errorShown() {
        Intent[] error = new Intent[1];
        Harness.await(() -> (error[0] = Harness.nextStarted()) != null);
        assertEquals(ActErrorPage.class.getName(), error[0].getComponent().getClassName());
        return error[0].getStringExtra("message");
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

    private static void type(ActPin pin, String digits) {
        int[] keys = {R.id.button_security_0, R.id.button_security_1, R.id.button_security_2, R.id.button_security_3,
                R.id.button_security_4, R.id.button_security_5, R.id.button_security_6, R.id.button_security_7,
                R.id.button_security_8, R.id.button_security_9};
        for (char digit : digits.toCharArray()) {
            pin.findViewById(keys[digit - '0']).performClick();
        }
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
