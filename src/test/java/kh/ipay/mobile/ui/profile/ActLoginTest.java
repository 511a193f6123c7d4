/*
 * Signs in through the login screen against a backend started fresh before each test and stopped
 * after it. On the success path the login starts the PIN screen for a result; the test sets the
 * PIN there, feeds that result back to the login and follows the way to home. The refusal path
 * checks the error page's message and what the backend saw.
 */
package kh.ipay.mobile.ui.profile;

import static org.junit.Assert.assertEquals;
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

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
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
        Harness.submitLogin(login, "dara", "Dara@2024");
        Intent pinIntent = Harness.startedForResult(login, ActPin.class);
        // The login asks for the PIN with security_type 100.
        assertEquals(100, pinIntent.getIntExtra("security_type", 0));
        ActPin pin = Robolectric.buildActivity(ActPin.class, pinIntent).setup().get();
        // The PIN is entered twice, once to set it and once to confirm it, before the PIN screen's
        // result is checked.
        Harness.typePin(pin, "1357");
        Harness.typePin(pin, "1357");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        shadowOf(login).receiveResult(pinIntent, Activity.RESULT_OK, null);

        Harness.followHome(backend);
        assertTrue(app.getSettings().pinMatches("1357"));
        assertEquals(backend.state.customers.get("dara").customerId, app.getSettings().getCustomerId());
        assertTrue(backend.getLog().contains("POST /utility-list/1"));
        // This call is awaited rather than asserted because the merchant search is sent after home
        // opens and may not be logged yet.
        Harness.await(() -> backend.getLog().contains("POST /merchants/search-range/1"));
    }

    @Test
    public void wrongPasswordAndAdminAreRefused() {
        ActLogin login = openLogin();
        Harness.submitLogin(login, "admin", "whatever");
        assertEquals(login.getString(R.string.error_auth_failed), errorShown());
        // An empty log shows the admin name is turned away before any request reaches the backend.
        assertTrue(backend.getLog().toString(), backend.getLog().isEmpty());

        Harness.submitLogin(login, "dara", "wrong");
        assertEquals(login.getString(R.string.error_auth_failed), errorShown());
        // A count of one shows that this attempt was counted and that the earlier admin attempt
        // did not count against dara.
        assertEquals(1, backend.state.customers.get("dara").failedLogins);
    }

    /**
     * Reaches the login the way a user does: from the main screen opened with try_me set to show,
     * then by following the started login activity.
     */
    private ActLogin openLogin() {
        ActMainScreen main = Robolectric.buildActivity(ActMainScreen.class,
                new Intent(app, ActMainScreen.class).putExtra("try_me", "show")).setup().get();
        main.findViewById(R.id.btnLogin).performClick();
        return Harness.follow(ActLogin.class);
    }

    private static String errorShown() {
        // A one-element array lets the lambda store the started intent, since a lambda can capture
        // only effectively final locals.
        Intent[] error = new Intent[1];
        Harness.await(() -> (error[0] = Harness.nextStarted()) != null);
        assertEquals(ActErrorPage.class.getName(), error[0].getComponent().getClassName());
        return error[0].getStringExtra("message");
    }
}
