/*
 * One test checks that the Chirp screen, opened from the home screen with audio recording granted,
 * shows the error page titled with the error string and finishes once that page returns RESULT_OK.
 */
package kh.ipay.mobile.ui.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** C11: Chirp. The SDK stand-in refuses every licence, so the screen shows the refusal and closes. */
@RunWith(RobolectricTestRunner.class)
public class ActChirpMainTest {

    @Test
    public void theRefusedLicenceIsShownAndClosesTheScreen() throws Exception {
        Backend backend = Harness.startBackend();
        Harness.signIn(backend, true);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.drain();
        // The permission is granted before the screen opens so that it does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(Harness.clickButton(home, "Chirp"));
        ActChirpMain screen = Harness.follow(ActChirpMain.class);

        Intent error = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(screen.getString(R.string.error), error.getStringExtra("title"));
        // The error page's result is delivered by hand because Robolectric does not return it; the
        // screen closes only after it arrives.
        shadowOf(screen).receiveResult(error, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }
}
