/*
 * Tests registration from the start screen. The full test enters the customer code, goes through
 * the four registration steps, verifies the code texted to the phone, and signs in. It checks the
 * server-side status before and after verification. Two shorter tests use startRegistration to
 * reach step one: one checks that a bad email stops the flow, the other that a country-list
 * refusal shows the server's text. Each test gets a fresh backend and stops it afterwards, and
 * photos are allowed for the step that takes them.
 */
package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ccp.hbb20.CountryCodePicker;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.ui.profile.ActRegisterSmsVerification;
import kh.ipay.mobile.ui.profile.Registration.ActReagisterStepTwo;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterStepFour;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterStepOne;
import kh.ipay.mobile.ui.profile.Registration.ActRegisterStepThree;
import kh.ipay.mobile.ui.settings.ActPin;

/** A4: a new customer registers from the start screen, verifies the texted code and signs in. */
@RunWith(RobolectricTestRunner.class)
public class ActIntroduceCodeTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        // Step three takes two photos through Harness.takePhoto, which needs this.
        Harness.allowPhotos();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void registeredCustomerVerifiesTheCodeAndSignsIn() throws Exception {
        ActMainScreen main = Robolectric.buildActivity(ActMainScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), ActMainScreen.class).putExtra("try_me", "show")).setup().get();
        main.findViewById(R.id.btnRegister).performClick();

        ActIntroduceCode intro = Harness.follow(ActIntroduceCode.class);
        intro.findViewById(R.id.btnShowHide).performClick();
        EditText code = intro.findViewById(R.id.etCode);
        // A touch-down is delivered to the code field before text is set, as a user's tap would.
        code.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The code entered is the seeded customer's id, as a string.
        code.setText(String.valueOf(backend.state.customers.get(State.TEST_USER).customerId));
        intro.findViewById(R.id.cBoxTandC).performClick();
        intro.findViewById(R.id.cBoxPrivacy).performClick();
        intro.findViewById(R.id.btnStart).performClick();

        ActRegisterStepOne one = Harness.follow(ActRegisterStepOne.class);
        // The entered code is passed on to step one as its "code" extra.
        assertEquals(code.getText().toString(), one.getIntent().getStringExtra("code"));
        assertEquals("file:///android_asset/terms.html", shadowOf((WebView) one.findViewById(R.id.wvTerms)).getLastLoadedUrl());
        CountryCodePicker country = one.findViewById(R.id.ccp);
        // The country picker defaults to KH once its data is loaded.
        Harness.await(() -> "KH".equals(country.getSelectedCountryNameCode()));
        one.findViewById(R.id.cbTerms).performClick();
        ((EditText) one.findViewById(R.id.etFirstName)).setText("Bopha");
        ((EditText) one.findViewById(R.id.etLastName)).setText("Keo");
        ((EditText) one.findViewById(R.id.etMobileNo)).setText("70123456");
        ((EditText) one.findViewById(R.id.etEmail)).setText("bopha@example.com");
        // btnGuest is the button that moves each registration step forward.
        one.findViewById(R.id.btnGuest).performClick();

        ActReagisterStepTwo two = Harness.follow(ActReagisterStepTwo.class);
        ((EditText) two.findViewById(R.id.etNic)).setText("030405060");
        two.findViewById(R.id.btnGuest).performClick();

        ActRegisterStepThree three = Harness.follow(ActRegisterStepThree.class);
        Harness.takePhoto(three, R.id.ivKYC);
        Harness.takePhoto(three, R.id.ivNIC_PP);
        three.findViewById(R.id.btnGuest).performClick();

        ActRegisterStepFour four = Harness.follow(ActRegisterStepFour.class);
        ((EditText) four.findViewById(R.id.etUsername)).setText("bopha.keo");
        ((EditText) four.findViewById(R.id.etPassword)).setText("Bopha@2024");
        ((EditText) four.findViewById(R.id.etConfirmPassword)).setText("Bopha@2024");
        four.findViewById(R.id.btnGuest).performClick();
        Intent registered = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(four.getString(R.string.register_success), registered.getStringExtra("message"));
        State.Customer bopha = backend.state.customers.get("bopha.keo");
        // After registration the customer is stored with status "P"; verification below moves it
        // to "A".
        assertEquals("P", bopha.status);
        // The phone is stored with the country code prefixed and no plus sign: 855 and 70123456
        // give 85570123456.
        assertEquals("85570123456", bopha.phone);

        // The success page is returned by hand with RESULT_OK, which moves the flow on to SMS
        // verification.
        shadowOf(four).receiveResult(registered, Activity.RESULT_OK, new Intent());
        ActRegisterSmsVerification verify = Harness.follow(ActRegisterSmsVerification.class);
        // The code is read from the last message the backend sent to the new phone.
        String sms = backend.state.lastMessageTo(bopha.phone);
        Harness.enterCode(verify, sms);
        verify.findViewById(R.id.btnVerify).performClick();
        assertEquals(verify.getString(R.string.register_complete), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        assertEquals("A", bopha.status);

        // The main looper is advanced by five seconds so the delayed move to the login screen
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ActLogin login = Harness.follow(ActLogin.class);
        Harness.submitLogin(login, "bopha.keo", "Bopha@2024");
        // A first sign-in leads to the PIN screen with security_type 100.
        assertEquals(100, Harness.awaitStarted(ActPin.class).getIntExtra("security_type", 0));
    }

    @Test
    public void aNumberThatFitsTheCountryStillNeedsAValidEmail() {
        ActRegisterStepOne one = startRegistration();
        CountryCodePicker country = one.findViewById(R.id.ccp);
        // The country's pattern comes with the list of countries.
        Harness.await(() -> "KH".equals(country.getSelectedCountryNameCode())
                && one.findViewById(R.id.progressBarHolder).getVisibility() == View.GONE);
        one.findViewById(R.id.cbTerms).performClick();
        ((EditText) one.findViewById(R.id.etFirstName)).setText("Bopha");
        ((EditText) one.findViewById(R.id.etLastName)).setText("Keo");
        ((EditText) one.findViewById(R.id.etMobileNo)).setText("70123456");
        EditText email = one.findViewById(R.id.etEmail);
        email.setText("bopha@");
        one.findViewById(R.id.btnGuest).performClick();

        // The invalid email is reported on the field itself.
        assertEquals(one.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        Harness.idle(200);
        // No intent started after the click may open step two, so the flow stayed on step one.
        for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
            assertNotEquals(ActReagisterStepTwo.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void aCountryListRefusedWithoutAnErrorCodeShowsTheServersMessage() {
        // The refusal carries only a message and no error code, and that message must reach the
        // error page unchanged.
        backend.state.countryListRefusal = "Registration is paused for maintenance.";
        startRegistration();
        assertEquals("Registration is paused for maintenance.", Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
    }

    /** Start screen → Register → the customer's code and both boxes → Start. */
    private ActRegisterStepOne startRegistration() {
        ActMainScreen main = Robolectric.buildActivity(ActMainScreen.class,
                new Intent(RuntimeEnvironment.getApplication(), ActMainScreen.class).putExtra("try_me", "show")).setup().get();
        main.findViewById(R.id.btnRegister).performClick();
        ActIntroduceCode intro = Harness.follow(ActIntroduceCode.class);
        ((EditText) intro.findViewById(R.id.etCode)).setText(String.valueOf(backend.state.customers.get(State.TEST_USER).customerId));
        intro.findViewById(R.id.cBoxTandC).performClick();
        intro.findViewById(R.id.cBoxPrivacy).performClick();
        intro.findViewById(R.id.btnStart).performClick();
        // The step-one screen is returned as soon as it starts; callers wait for the country list
        // themselves.
        return Harness.follow(ActRegisterStepOne.class);
    }
}
