/*
 * Checks that tapping the Khmer option on the language settings screen, as a signed-in customer,
 * changes both the app's stored language and the backend's customer record. Each test starts a
 * fresh backend and stops it in tearDown, so records changed by one test do not carry into the
 * next.
 */
package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;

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

/** A2: a signed-in customer's language choice is applied here and kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class ActLanguageSettingsTest {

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
    public void khmerIsKeptForTheCustomer() {
        Harness.signIn(backend, false);
        ActLanguageSettings screen = Robolectric.buildActivity(ActLanguageSettings.class).setup().get();
        screen.findViewById(R.id.ivKhr).performClick();
        // The server side is polled with Harness.await rather than read once, and only after it
        // shows km is the local setting checked.
        Harness.await(() -> "km".equals(backend.state.customers.get("dara").language));
        assertEquals("km", app.getSettings().getLanguage());
    }
}
