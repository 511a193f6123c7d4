/*
 * Checks changing the password from the settings screen. The test signs in to home and opens
 * settings through the More tab, then taps Change password, which asks for the PIN first. The PIN
 * screen's real result code is handed back to settings, which then opens the change-password form.
 * A wrong current password is refused with the server's message. The right one succeeds and leads
 * to the main screen, where a fresh login with the new password reaches home. openSettings is
 * public and static so other tests can open settings the same way.
 */
package kh.ipay.mobile.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.profile.ActChangePwd;
import kh.ipay.mobile.ui.profile.ActLogin;

/** A12: from the More tab's settings, the customer confirms with the PIN and changes the password; the next sign-in takes the new one. */
@RunWith(RobolectricTestRunner.class)
public class ActSettingsTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void changedPasswordSignsOutAndWorksAtTheNextSignIn() {
        ActSettings settings = openSettings(Harness.signInToHome(backend));
        Harness.clickButton(settings, "Change password");
        Intent confirm = Harness.startedForResult(settings, ActPin.class);
        ActPin pin = Robolectric.buildActivity(ActPin.class, confirm).setup().get();
        // The test relies on the PIN that signInToHome leaves being 1234.
        Harness.typePin(pin, "1234");
        // Forwards the PIN screen's actual result code, so a refused PIN would not lead on to
        // ActChangePwd.
        shadowOf(settings).receiveResult(confirm, shadowOf(pin).getResultCode(), null);

        ActChangePwd change = Harness.follow(ActChangePwd.class);
        ((EditText) change.findViewById(R.id.etOldPassword)).setText("Dara@2023");
        ((EditText) change.findViewById(R.id.etPassword)).setText("Dara#2025x");
        ((EditText) change.findViewById(R.id.etConfPassword)).setText("Dara#2025x");
        Harness.clickButton(change, "Update");
        // The old password typed first differs from State.TEST_PASSWORD, so the server's refusal
        // text is shown.
        assertEquals("Your current password is not correct", Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));

        ((EditText) change.findViewById(R.id.etOldPassword)).setText(State.TEST_PASSWORD);
        Harness.clickButton(change, "Update");
        assertEquals(change.getString(R.string.password_change_success),
                Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        // After success the app shows the main screen, so the user is signed out.
        Harness.awaitStarted(ActMainScreen.class);

        Harness.drain();
        Harness.submitLogin(Robolectric.buildActivity(ActLogin.class).setup().get(), State.TEST_USER, "Dara#2025x");
        Harness.followHome(backend);
    }

    /** The More tab's "Settings" row opens the settings screen. */
    public static ActSettings openSettings(ActHomeTabs home) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        // Gives the selected tab time to show its content before its text is searched.
        Harness.idle(100);
        Harness.findText(home.getWindow().getDecorView(), home.getString(R.string.settings)).performClick();
        return Harness.follow(ActSettings.class);
    }
}
