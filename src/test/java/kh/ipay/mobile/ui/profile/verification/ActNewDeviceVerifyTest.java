/*
 * Signs dara in on a phone that is not in her device list and follows the new-device check to its
 * end. The test picks SMS on the choice screen, sends one wrong code and asks for a resend. The
 * code then arrives through an SMS Retriever broadcast rather than typing. The backend's pending
 * device and device list show when the phone becomes trusted, and the sign-in then continues to
 * PIN entry.
 */
package kh.ipay.mobile.ui.profile.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.ui.profile.ActRegisterSmsVerification;
import kh.ipay.mobile.ui.settings.ActPin;
import kh.ipay.mobile.util.security.MyDevice;

/** A7: signing in on a phone the customer never used asks for a texted code, which makes it trusted. */
@RunWith(RobolectricTestRunner.class)
public class ActNewDeviceVerifyTest {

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
    public void newPhoneIsTrustedOnceTheTextedCodeArrives() {
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        // Giving dara a known device that is not this one makes the current phone count as new.
        dara.devices.add("phone-used-before");
        Harness.submitLogin(Robolectric.buildActivity(ActLogin.class).setup().get(), State.TEST_USER, State.TEST_PASSWORD);

        ActNewDeviceVerify choose = Harness.follow(ActNewDeviceVerify.class);
        // The number is shown masked, with only its last three digits visible.
        Harness.await(() -> ((TextView) choose.findViewById(R.id.mobile_no)).getText().toString().equals("+xx xxxxxxxx678"));
        choose.findViewById(R.id.verify_by_msg).performClick();
        ActRegisterSmsVerification codeScreen = Harness.follow(ActRegisterSmsVerification.class);
        String sms = backend.state.lastMessageTo(dara.phone);

        // A wrong code is refused with the attempts left.
        String wrong = sms.startsWith("0000") ? "1111" : "0000";
        // The wrong code cannot match the start of the text: if the text begins with 0000 the test
        // types 1111, otherwise 0000. One failure leaves 2 attempts and keeps the pending device.
        Harness.enterCode(codeScreen, wrong);
        Intent error = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(codeScreen.getString(R.string.invalid_otp) + " You have only 2 remaining attempt(s).", error.getStringExtra("message"));
        assertTrue(dara.pendingDevice != null);

        // A new code replaces the first; the screen verifies with the new code's id.
        Harness.clickText(codeScreen, "Resend code");
        // A resend neither spends nor restores an attempt, so the message still reports 2 left.
        Intent resent = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(codeScreen.getString(R.string.register_device_resent_sms) + " You have only 2 remaining attempt(s).", resent.getStringExtra("message"));
        // The text is read again because the resend replaced the code.
        sms = backend.state.lastMessageTo(dara.phone);

        // The SMS Retriever hands the text to the screen, which fills in the code and sends it.
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        // The broadcast carries a SUCCESS status and the message text, and is sent with the
        // retriever's send permission.
        retrieved.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        retrieved.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms);
        RuntimeEnvironment.getApplication().sendBroadcast(retrieved, SmsRetriever.SEND_PERMISSION);
        Intent success = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(codeScreen.getString(R.string.newDeviceVerify_complete), success.getStringExtra("message"));
        // On success the pending device is cleared and this phone's id joins the device list.
        assertNull(dara.pendingDevice);
        assertTrue(dara.devices.contains(MyDevice.getDeviceID(IPayApplication.getInstance())));

        // Confirming the success page continues the sign-in to PIN entry.
        shadowOf(codeScreen).receiveResult(success, Activity.RESULT_OK, new Intent());
        assertEquals(100, Harness.awaitStarted(ActPin.class).getIntExtra("security_type", 0));
    }
}
