package kh.ipay.mobile.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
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
        for (int i = 0; i < 3; i++) {
            signIn(login, "Wrong@2024");
            assertEquals(login.getString(R.string.error_auth_failed), awaitStarted(ActErrorPage.class).getStringExtra("message"));
        }
        assertEquals("P", dara.status);

        signIn(login, State.TEST_PASSWORD);
        Intent locked = awaitStarted(ActErrorPage.class);
        assertEquals(login.getString(R.string.err_acc_locked_enter_verify_code), locked.getStringExtra("message"));
        shadowOf(login).receiveResult(locked, Activity.RESULT_OK, new Intent());
        ActRegisterSmsVerification codeScreen = Harness.follow(ActRegisterSmsVerification.class);

        clickText(codeScreen, "Resend code");
        assertEquals("A new verification code was sent to your mobile.", awaitStarted(ActErrorPage.class).getStringExtra("message"));
        String sms = backend.state.lastMessageTo(dara.phone);
        int[] boxes = {R.id.pin1Text, R.id.pin2Text, R.id.pin3Text, R.id.pin4Text};
        for (int i = 0; i < 4; i++) {
            ((EditText) codeScreen.findViewById(boxes[i])).setText(sms.substring(i, i + 1));
        }
        codeScreen.findViewById(R.id.btnVerify).performClick();
        assertEquals(codeScreen.getString(R.string.register_complete), awaitStarted(ActErrorPage.class).getStringExtra("message"));
        assertEquals("A", dara.status);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ActLogin again = Harness.follow(ActLogin.class);
        signIn(again, State.TEST_PASSWORD);
        assertEquals(100, awaitStarted(ActPin.class).getIntExtra("security_type", 0));
    }

    private static void signIn(ActLogin login, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(State.TEST_USER);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    private static void clickText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static Intent awaitStarted(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        Harness.await(() -> {
            for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
                if (screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
