/*
 * Covers what the login does with an account that is not active. Wrong passwords lock dara's
 * account; a texted code entered on the verification screen unlocks it, and the next sign-in
 * reaches the PIN step. An account in another status is blocked on the backend and sent to
 * support. Each step is checked through the error page's message, the customer record and the
 * backend's request log.
 */
package kh.ipay.mobile.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.contact_ipay.ActSelectContactMethod;
import kh.ipay.mobile.ui.settings.ActPin;

/** A8: an account locked by wrong passwords is unlocked with a texted code, then signs in again. */
@RunWith(RobolectricTestRunner.class)
public class ActRegisterSmsVerificationTest {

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
    public void lockedAccountIsUnlockedWithTheTextedCode() {
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        // Three wrong passwords in a row, each answered with the auth-failed page, move the
        // account to status P.
        for (int i = 0; i < 3; i++) {
            Harness.submitLogin(login, State.TEST_USER, "Wrong@2024");
            assertEquals(login.getString(R.string.error_auth_failed), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        }
        assertEquals("P", dara.status);

        // The right password now leads to the locked message instead of signing in; answering that
        // page with RESULT_OK opens the code screen.
        Harness.submitLogin(login, State.TEST_USER, State.TEST_PASSWORD);
        Intent locked = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(login.getString(R.string.err_acc_locked_enter_verify_code), locked.getStringExtra("message"));
        shadowOf(login).receiveResult(locked, Activity.RESULT_OK, new Intent());
        ActRegisterSmsVerification codeScreen = Harness.follow(ActRegisterSmsVerification.class);

        Harness.clickText(codeScreen, "Resend code");
        assertEquals("A new verification code was sent to your mobile.", Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        // The text is read after the resend, so the code used is the latest one sent.
        String sms = backend.state.lastMessageTo(dara.phone);
        Harness.enterCode(codeScreen, sms);
        codeScreen.findViewById(R.id.btnVerify).performClick();
        assertEquals(codeScreen.getString(R.string.register_complete), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        assertEquals("A", dara.status);

        // Five seconds of main-looper time let the screen move on to the login after the success
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ActLogin again = Harness.follow(ActLogin.class);
        Harness.submitLogin(again, State.TEST_USER, State.TEST_PASSWORD);
        assertEquals(100, Harness.awaitStarted(ActPin.class).getIntExtra("security_type", 0));
        // Told by the lock status that this is the first sign-in after the unlock, the app refreshes it.
        Harness.await(() -> backend.getLog().contains("PUT /self-unlock") && !dara.afterSelfUnlock);
    }

    @Test
    public void accountNeitherActiveNorLockedIsBlockedAndSentToSupport() {
        State.Customer bopha = backend.state.customers.get("bopha");
        bopha.status = "I";
        Harness.submitLogin(Robolectric.buildActivity(ActLogin.class).setup().get(), "bopha", "Bopha@2024");
        Intent support = Harness.awaitStarted(ActSelectContactMethod.class);
        assertEquals("user_account_blocked", support.getStringExtra("situation"));
        assertTrue(backend.getLog().contains("PUT /customers/block"));
        assertEquals("B", bopha.status);
    }
}
