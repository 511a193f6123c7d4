package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;

/** A2: a signed-in customer's language choice is applied here and kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class ActLanguageSettingsTest {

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
    public void khmerIsKeptForTheCustomer() {
        signIn("dara", "Dara@2024");
        ActLanguageSettings screen = Robolectric.buildActivity(ActLanguageSettings.class).setup().get();
        screen.findViewById(R.id.ivKhr).performClick();
        Harness.await(() -> "km".equals(backend.state.customers.get("dara").language));
        assertEquals("km", app.getSettings().getLanguage());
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
}
