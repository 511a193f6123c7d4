package kh.ipay.mobile.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.util.firebase.FirebaseMessageService;

/** A14: signing in on another phone ends the sign-in here; the server's push then returns this phone to the start screen. */
@RunWith(RobolectricTestRunner.class)
public class ActNotificationLogoutPopupTest {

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
    public void deviceLogoutPushReturnsToTheStartScreen() throws Exception {
        signIn("dara", "Dara@2024");
        synchronized (backend.state) { // a phone's first frame comes before the network's answers
            Robolectric.buildActivity(ActHomeTabs.class).setup();
        }
        // Home makes this phone the customer's active one; then the customer signs in on another.
        Harness.await(() -> backend.getLog().contains("PUT /devices/invalidate"));
        Harness.idle(50);
        signInOnAnotherPhone();
        assertEquals(401, call("customers/dara", "GET", "Bearer " + accessToken).getResponseCode());

        Bundle data = new Bundle();
        data.putString("notificationType", "CUSTOMER_DEVICE_LOGOUT_NOTIFICATION");
        data.putString("notification", "{\"title\":\"Logged out\",\"body\":\"Signed in on another phone\"}");
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(new RemoteMessage(data));

        ActNotificationLogoutPopup popup = Harness.follow(ActNotificationLogoutPopup.class);
        popup.findViewById(R.id.btnOk).performClick();
        Harness.follow(ActMainScreen.class);
        assertNull(app.getSettings().getUserId());
        assertEquals(0, AccountManager.get(app).getAccountsByType("kh.loits").length);
    }

    /** What the customer's other phone sends: a sign-in, then its home's device invalidation. */
    private void signInOnAnotherPhone() throws Exception {
        String client = app.getSettings().getClientId() + ":" + app.getSettings().getClientSecret();
        HttpURLConnection login = call("oauth/token", "POST",
                "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8)));
        login.setDoOutput(true);
        login.getOutputStream().write("grant_type=password&username=dara&password=Dara%402024&scope=openid+device_other-phone"
                .getBytes(StandardCharsets.UTF_8));
        IsLoginSuccess tokens = new Gson().fromJson(
                new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8), IsLoginSuccess.class);
        assertEquals(200, call("devices/invalidate", "PUT", "Bearer " + tokens.getAccess_token()).getResponseCode());
    }

    private HttpURLConnection call(String path, String method, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        return connection;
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
}
