/*
 * Checks that a device-logout push ends the session on this phone. The test signs in, opens home
 * and waits for its device-invalidation call. It then sends, from the test side, the sign-in and
 * invalidation that another phone would make, and finally delivers the logout push. Pressing OK on
 * the popup must lead to the main screen with the session inactive, the token and user id cleared,
 * and no account of the app's type left in AccountManager.
 */
package kh.ipay.mobile.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.AccountManager;
import android.os.Bundle;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActMainScreen;

/** A14: signing in on another phone ends the sign-in here; the server's push then returns this phone to the start screen. */
@RunWith(RobolectricTestRunner.class)
public class ActNotificationLogoutPopupTest {

    private Backend backend;
    private IPayApplication app;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        // The application object holds the settings that are read after logout.
        app = (IPayApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void deviceLogoutPushReturnsToTheStartScreen() throws Exception {
        Harness.signIn(backend, false);
        Harness.startHome(backend, null);
        // Home makes this phone the customer's active one; then the customer signs in on another.
        Harness.await(() -> backend.getLog().contains("PUT /devices/invalidate"));
        // A short idle lets home handle that response before the second sign-in arrives.
        Harness.idle(50);
        signInOnAnotherPhone();

        Bundle data = new Bundle();
        // The type string selects device-logout handling; the notification JSON supplies the
        // popup's title and body.
        data.putString("notificationType", "CUSTOMER_DEVICE_LOGOUT_NOTIFICATION");
        data.putString("notification", "{\"title\":\"Logged out\",\"body\":\"Signed in on another phone\"}");
        Harness.push(data);

        ActNotificationLogoutPopup popup = Harness.follow(ActNotificationLogoutPopup.class);
        popup.findViewById(R.id.btnOk).performClick();
        Harness.follow(ActMainScreen.class);
        assertEquals("Inactive", app.getSettings().getSessionState());
        assertNull(app.getSettings().getAccessToken());
        assertNull(app.getSettings().getUserId());
        // No account of this type may remain, so logout must have removed the stored account.
        assertEquals(0, AccountManager.get(app).getAccountsByType("kh.loits").length);
    }

    /** What the customer's other phone sends: a sign-in, then its home's device invalidation. */
    private void signInOnAnotherPhone() throws Exception {
        // The client id and secret from the app's settings are joined with a colon for HTTP Basic
        // authentication.
        String client = app.getSettings().getClientId() + ":" + app.getSettings().getClientSecret();
        HttpURLConnection login = Harness.call(backend, "oauth/token", "POST",
                "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8)));
        login.setDoOutput(true);
        // A form-encoded password grant whose scope carries a different device part.
        login.getOutputStream().write("grant_type=password&username=dara&password=Dara%402024&scope=openid+device_other-phone"
                .getBytes(StandardCharsets.UTF_8));
        // The JSON response maps onto IsLoginSuccess, whose access token authorises the
        // invalidation.
        IsLoginSuccess tokens = new Gson().fromJson(
                new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8), IsLoginSuccess.class);
        // Reading the response code makes the PUT complete before the push is delivered.
        Harness.call(backend, "devices/invalidate", "PUT", "Bearer " + tokens.getAccess_token()).getResponseCode();
    }
}
