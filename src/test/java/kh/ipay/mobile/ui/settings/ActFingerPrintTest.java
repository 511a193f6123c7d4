/*
 * Checks that a fingerprint can unlock the app at start in place of the PIN. It signs in, turns
 * fingerprint unlock on in the app's settings, and uses Robolectric's fingerprint shadow to report
 * sensor hardware and one enrolled finger. The splash screen then starts the fingerprint screen
 * for a result. That screen is built from the same intent, and the shadow reports a successful
 * scan. The test checks the screen's result and the session state, then passes the result back to
 * the splash screen and follows the app to home.
 */
package kh.ipay.mobile.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.ui.common.ActSplashScreen;

/** A11: a user who unlocks with a fingerprint instead of a PIN, the finger handed in by the host's sensor. */
@RunWith(RobolectricTestRunner.class)
public class ActFingerPrintTest {

    private Backend backend;
    private IPayApplication app;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        // Kept to reach the app's settings and its system services.
        app = (IPayApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void anEnrolledFingerUnlocksTheAppAtStart() {
        Harness.signIn(backend, false);
        app.getSettings().setFingerprintEnabled(true);
        // Shadow.extract gives the test control of the system FingerprintManager the app will
        // query.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        Intent lock = Harness.startedForResult(splash, ActFingerPrint.class);
        // Built from the splash screen's intent so the screen gets the same extras as in the app.
        ActFingerPrint screen = Robolectric.buildActivity(ActFingerPrint.class, lock).setup().get();
        // The screen must have started listening before the success is sent, or the shadow's
        // callback reaches nobody.
        Harness.idle(50);
        sensor.authenticationSucceeds();
        Harness.idle(50);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // A successful scan also marks the session active.
        assertEquals("Active", app.getSettings().getSessionState());

        shadowOf(splash).receiveResult(lock, Activity.RESULT_OK, null);
        Harness.followHome(backend);
    }
}
