/*
 * Walks a first run from the splash screen through the user guide. The guide's pager must hold
 * five pages. The privacy policy link must load the policy page from the backend's base URL, and
 * the policy's terms checkbox must open the bundled terms asset. Get Started must do nothing until
 * the accept checkbox is checked, and after that the main screen appears with the guest button
 * visible.
 */
package kh.ipay.mobile.ui.common.userguid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActMainScreen;
import kh.ipay.mobile.ui.common.ActPrivacyPolicy;
import kh.ipay.mobile.ui.common.ActSplashScreen;
import kh.ipay.mobile.ui.settings.ActTermsAndConditions;

/** A1: the first run pages through the guide, reads the privacy policy and its terms and accepts it. */
@RunWith(RobolectricTestRunner.class)
public class ActUserGuideTest {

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
    public void acceptingThePolicyLeadsToTheStartScreen() throws Exception {
        Robolectric.buildActivity(ActSplashScreen.class).setup();
        ActUserGuide guide = Harness.follow(ActUserGuide.class);
        assertEquals(5, guide.guidePager.getAdapter().getCount());

        Harness.clickText(guide, "Privacy policy");
        ActPrivacyPolicy policy = Harness.follow(ActPrivacyPolicy.class);
        WebView page = policy.findViewById(R.id.webView);
        assertEquals(backend.getBaseUrl() + "static/privacy-policy.html", shadowOf(page).getLastLoadedUrl());
        policy.findViewById(R.id.cbTerms).performClick();
        ActTermsAndConditions terms = Harness.follow(ActTermsAndConditions.class);
        assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.wvTerms)).getLastLoadedUrl());
        // The asset is read directly to confirm that the packaged terms file carries the expected
        // heading, not only that the WebView was pointed at it.
        assertTrue(new String(terms.getAssets().open("terms.html").readAllBytes()).contains("<h1>iPay terms and conditions</h1>"));
        // Back on the policy screen returns to the guide, which is still reached through the same
        // guide reference.
        policy.onBackPressed();

        guide.findViewById(R.id.btnGetStarted).performClick();
        // nextStarted gives null when no activity was started, so an unaccepted guide must stay
        // where it is.
        assertNull("not accepted yet", Harness.nextStarted());
        // The checkbox is set directly rather than clicked before Get Started is tried again.
        guide.acceptCheckBox.setChecked(true);
        guide.findViewById(R.id.btnGetStarted).performClick();
        ActMainScreen main = Harness.follow(ActMainScreen.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGuest).getVisibility());
    }
}
