/*
 * Walks the forgotten-password path from the login screen. The path runs through username entry, a
 * phone and ID-number check, and a texted four-digit code to a new password, and ends with a
 * sign-in that uses it. setUp and tearDown give each test its own backend. The code is taken from
 * the last message the backend recorded for the customer's phone after a resend, so the test also
 * shows that the resent code is the one accepted. The final login succeeding is seen by the PIN
 * screen starting.
 */
package kh.ipay.mobile.ui.questions;

import static org.junit.Assert.assertEquals;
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

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.ui.settings.ActPin;

/** A9: a forgotten password is replaced after the phone and NID check and the texted code. */
@RunWith(RobolectricTestRunner.class)
public class ActUserNameTest {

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
    public void newPasswordWorksAtTheNextLogin() {
        // The backend's record for the test user. Its nic and phone fill the forms, and its
        // password field is checked after the change.
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        login.findViewById(R.id.tvForgotPwd).performClick();
        ActUserName userName = Harness.follow(ActUserName.class);
        ((EditText) userName.findViewById(R.id.etUsername)).setText(State.TEST_USER);
        userName.findViewById(R.id.btnNext).performClick();

        ActVerifyUser verifyUser = Harness.follow(ActVerifyUser.class);
        EditText phone = verifyUser.findViewById(R.id.etPhoneNo);
        // The hint shows only the trailing digits of the registered number, so the user must type
        // the full number.
        assertEquals("xxxxxxxx678", phone.getHint().toString());
        phone.setText("012345678");
        ((EditText) verifyUser.findViewById(R.id.etEmail)).setText(dara.nic);
        verifyUser.findViewById(R.id.btnSend).performClick();

        ActVerifyOTP verifyOtp = Harness.follow(ActVerifyOTP.class);
        // Resend texts a new code, which replaces the first.
        verifyOtp.findViewById(R.id.btnResend).performClick();
        assertEquals("A new verification code was sent to your mobile.", Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        // Read after the resend, so this is the replacing code, not the first one.
        String sms = backend.state.lastMessageTo(dara.phone);
        int[] boxes = {R.id.etNum1, R.id.etNum2, R.id.etNum3, R.id.etNum4};
        // Box i gets character i of the message. If the message began "4821", the boxes would hold
        // 4, 8, 2 and 1.
        for (int i = 0; i < 4; i++) {
            ((EditText) verifyOtp.findViewById(boxes[i])).setText(sms.substring(i, i + 1));
        }
        verifyOtp.findViewById(R.id.btnVerify).performClick();

        ActNewPassword newPassword = Harness.follow(ActNewPassword.class);
        ((EditText) newPassword.findViewById(R.id.etPassword)).setText("Dara@2025new");
        ((EditText) newPassword.findViewById(R.id.etConfPassword)).setText("Dara@2025new");
        newPassword.findViewById(R.id.btnUpdatePwd).performClick();
        Intent done = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(newPassword.getString(R.string.password_change_success), done.getStringExtra("message"));
        // The backend's stored password now holds the new value.
        assertEquals("Dara@2025new", dara.password);


        // Closing the success page moves the app on to the main screen, where login starts again.
        shadowOf(newPassword).receiveResult(done, Activity.RESULT_OK, new Intent());
        ActMainScreen main = Harness.follow(ActMainScreen.class);
        main.findViewById(R.id.btnLogin).performClick();
        ActLogin again = Harness.follow(ActLogin.class);
        Harness.submitLogin(again, State.TEST_USER, "Dara@2025new");
        // Reaching ActPin shows the new password was accepted. The default 0 would only appear if
        // the extra were missing.
        assertEquals(100, Harness.awaitStarted(ActPin.class).getIntExtra("security_type", 0));
    }
}
