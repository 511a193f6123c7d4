package kh.ipay.mobile.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.common.ActSplashScreen;

/** A11: a user who unlocks with a fingerprint instead of a PIN, the finger handed in by the host's sensor. */
@RunWith(RobolectricTestRunner.class)
public class ActFingerPrintTest {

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
    public void anEnrolledFingerUnlocksTheAppAtStart() {
        signIn("dara", "Dara@2024");
        app.getSettings().setFingerprintEnabled(true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        ActSplashScreen splash = Robolectric.buildActivity(ActSplashScreen.class).setup().get();
        Intent lock = startedForResult(splash, ActFingerPrint.class);
        ActFingerPrint screen = Robolectric.buildActivity(ActFingerPrint.class, lock).setup().get();
        Harness.idle(50);
        sensor.authenticationSucceeds();
        Harness.idle(50);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Active", app.getSettings().getSessionState());

        shadowOf(splash).receiveResult(lock, Activity.RESULT_OK, null);
        openHome();
    }

    /** Signs in the way ActLogin does: the token endpoint, then the tokens on the app's account. */
    private void signIn(String user, String password) {
        String[] reply = new String[1];
        app.getLoginService(app).login(user, password, (response, code) -> reply[0] = response);
        Harness.await(() -> reply[0] != null);
        IsLoginSuccess tokens = new Gson().fromJson(reply[0], IsLoginSuccess.class);
        Account account = new Account(user, "kh.loits");
        AccountManager accounts = AccountManager.get(app);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, "kh.loits.ipay", tokens.getAccess_token());
        accounts.setUserData(account, "refresh_token", tokens.getRefresh_token());
        app.getSettings().setAccessToken(tokens.getAccess_token());
        app.getSettings().setRefreshToken(tokens.getRefresh_token());
        app.getSettings().setLoginName(user);
        app.getSettings().setLoggedIn(true);
    }

    private static Intent startedForResult(Activity screen, Class<?> target) {
        Intent[] started = new Intent[1];
        Harness.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && target.getName().equals(next.intent.getComponent().getClassName())) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Opens the home screen the app started. The stand-in is held while it comes up, as a phone's
     * first frame comes before the network's answers.
     */
    private ActHomeTabs openHome() {
        Intent[] home = new Intent[1];
        Harness.await(() -> {
            for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
                if (ActHomeTabs.class.getName().equals(next.getComponent().getClassName())) {
                    home[0] = next;
                }
            }
            return home[0] != null;
        });
        synchronized (backend.state) {
            return Robolectric.buildActivity(ActHomeTabs.class, home[0]).setup().get();
        }
    }

}
