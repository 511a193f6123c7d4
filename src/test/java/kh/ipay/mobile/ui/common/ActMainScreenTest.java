/*
 * Drives the start screen under Robolectric. Choosing Khmer must change the stored language, the
 * activity's locale and its labels, and that choice must carry into the login screen opened from
 * it. A guest visit must sign in as the backend's guest customer and must meet a register prompt
 * on a money action. Each test starts its own backend and stops it in tearDown. The language
 * helper reads a screen's primary locale so activities can be compared with the stored setting.
 */
package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.profile.ActLogin;

/** A2 and A3: the start screen's language choice, its Login and Register buttons, and the guest visit. */
@RunWith(RobolectricTestRunner.class)
public class ActMainScreenTest {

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
    public void khmerIsAppliedAndKeptAndButtonsOpenTheirScreens() {
        // Both tests open the start screen with try_me set to show, and the guest test relies on
        // the guest button being reachable in that state.
        ActivityController<ActMainScreen> controller = Robolectric.buildActivity(ActMainScreen.class,
                new Intent(app, ActMainScreen.class).putExtra("try_me", "show")).setup();
        controller.get().findViewById(R.id.tvKhmer).performClick();
        // The short idle lets pending main-looper work from the click run first, and
        // controller.get() is called afresh on each use instead of being held in a local.
        Harness.idle(50);
        assertEquals("km", app.getSettings().getLanguage());
        assertEquals("km", language(controller.get()));
        assertEquals("ចុះឈ្មោះ", Harness.textOf(controller.get(), R.id.btnRegister));

        controller.get().findViewById(R.id.btnRegister).performClick();
        // Register is checked only through the intent it starts, while Login is followed into a
        // real ActLogin so its locale and labels can be checked too.
        assertEquals(ActIntroduceCode.class.getName(), Harness.nextStarted().getComponent().getClassName());
        controller.get().findViewById(R.id.btnLogin).performClick();
        ActLogin login = Harness.follow(ActLogin.class);
        assertEquals("km", language(login));
        assertEquals("ចូលគណនី", Harness.textOf(login, R.id.email_sign_in_button));
        // Signing in with an empty user name must set the field's error, and the text must be the
        // Khmer message.
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("សូមបញ្ចូលឈ្មោះអ្នកប្រើរបស់អ្នក។", ((EditText) login.findViewById(R.id.username)).getError().toString());
    }

    @Test
    public void guestReachesHomeAndIsAskedToRegisterForMoneyActions() {
        ActMainScreen main = Robolectric.buildActivity(ActMainScreen.class,
                new Intent(app, ActMainScreen.class).putExtra("try_me", "show")).setup().get();
        main.findViewById(R.id.btnGuest).performClick();
        ActHomeTabs home = Harness.followHome(backend);
        // The guest session must take the customer id of the backend's guestuser record.
        assertEquals(backend.state.customers.get("guestuser").customerId, app.getSettings().getCustomerId());

        Harness.clickText(home, "Split a bill");
        // For a guest, a money action starts the two-option popup, and that popup carries the
        // register message.
        Intent prompt = Harness.nextStarted();
        assertEquals(ActPopupTwoOption.class.getName(), prompt.getComponent().getClassName());
        assertEquals(home.getString(R.string.try_me_register_popup), prompt.getStringExtra("message"));
    }

    /**
     * Returns the language code of the screen's first configured locale, for example km after the
     * Khmer choice.
     */
    private static String language(Activity screen) {
        return screen.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
