package kh.ipay.mobile.ui.chirp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** C11: Chirp. The SDK stand-in refuses every licence, so the screen shows the refusal and closes. */
@RunWith(RobolectricTestRunner.class)
public class ActChirpMainTest {

    @Test
    public void theRefusedLicenceIsShownAndClosesTheScreen() throws Exception {
        Backend backend = Harness.startBackend();
        signIn(backend);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        drain();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(clickButton(home.getWindow().getDecorView(), "Chirp"));
        ActChirpMain screen = Harness.follow(ActChirpMain.class);

        Intent error = started(ActErrorPage.class);
        assertEquals("Chirp SDK is not licensed", error.getStringExtra("message"));
        shadowOf(screen).receiveResult(error, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    /** Forgets what the screens opened meanwhile. */
    private static void drain() {
        Harness.idle(500);
        while (Harness.nextStarted() != null) {
            Harness.idle(0);
        }
    }

    /** Waits for the app to start a screen of the given class and returns its intent. */
    private static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        Harness.await(() -> {
            for (Intent intent = Harness.nextStarted(); intent != null; intent = Harness.nextStarted()) {
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static boolean clickButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Signs the seeded customer in and puts the tokens in place as ActLogin does. */
    private static void signIn(Backend backend) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        String[] body = new String[1];
        app.getLoginService(app).login(State.TEST_USER, State.TEST_PASSWORD, (response, code) -> body[0] = response);
        Harness.await(() -> body[0] != null);
        IsLoginSuccess login = new Gson().fromJson(body[0], IsLoginSuccess.class);
        app.getSession().setAccessToken(login.getAccess_token());
        app.getSession().setRefreshToken(login.getRefresh_token());
        app.getSession().setLoginName(State.TEST_USER);
        app.getSession().setLoggedIn(true);
        app.getSession().setSessionState("Active");
        // The profile was loaded on an earlier visit (checkLockStatus keeps the customer id).
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        app.getSession().setCustomerId(dara.customerId);
        app.getSession().setFirstName(dara.firstName);
        app.getSession().setLastName(dara.lastName);
    }
}
