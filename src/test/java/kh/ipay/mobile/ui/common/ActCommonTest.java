package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;

/** A14: logging out from the home menu revokes the sign-in at the server and returns to the start screen. */
@RunWith(RobolectricTestRunner.class)
public class ActCommonTest {

    private Backend backend;
    private IPayApplication app;
    private String accessToken;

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
    public void logOutFromTheMenuRevokesTheTokens() throws Exception {
        signIn("dara", "Dara@2024");
        ActHomeTabs home;
        synchronized (backend.state) { // a phone's first frame comes before the network's answers
            home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        }
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        Harness.idle(50);
        clickText(home, home.getString(R.string.logout));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        ActMainScreen main = Harness.follow(ActMainScreen.class);
        assertEquals(View.GONE, main.guestLayout.getVisibility());
        assertNull(app.getSettings().getUserId());
        HttpURLConnection call = (HttpURLConnection) new URL(backend.getBaseUrl() + "customers/dara").openConnection();
        call.setRequestProperty("Authorization", "Bearer " + accessToken);
        assertEquals(401, call.getResponseCode());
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
        accessToken = tokens.getAccess_token();
    }

    private static void clickText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
