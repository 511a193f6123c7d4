/*
 * Checks logout from the home screen's last tab. After the logout is confirmed, the start screen
 * must hide its guest layout, the stored user id must be cleared, and the old access token must
 * get 401 from the backend. A fresh backend is started before the test and stopped after it.
 */
package kh.ipay.mobile.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;

/** A14: logging out from the home menu revokes the sign-in at the server and returns to the start screen. */
@RunWith(RobolectricTestRunner.class)
public class ActCommonTest {

    private Backend backend;
    private IPayApplication app;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        app = (IPayApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stopping the backend keeps its state and port from leaking into the next test.
        backend.stop();
    }

    @Test
    public void logOutFromTheMenuRevokesTheTokens() throws Exception {
        // Passing false makes signIn return the access token; it is kept to test against the
        // server after logout.
        String accessToken = Harness.signIn(backend, false);
        ActHomeTabs home = Harness.startHome(backend, null).get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        // A short idle lets the selected tab lay out before its logout text is looked up.
        Harness.idle(50);
        Harness.clickText(home, home.getString(R.string.logout));
        // Logout asks for confirmation first; only the OK button goes ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        ActMainScreen main = Harness.follow(ActMainScreen.class);
        assertEquals(View.GONE, main.guestLayout.getVisibility());
        assertNull(app.getSettings().getUserId());
        // 401 with the old bearer token shows that the server revoked it, and not only that the
        // app forgot it.
        assertEquals(401, Harness.call(backend, "customers/dara", "GET", "Bearer " + accessToken).getResponseCode());
    }
}
