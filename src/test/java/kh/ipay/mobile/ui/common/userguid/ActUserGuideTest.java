package kh.ipay.mobile.ui.common.userguid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

/** A1: the first run pages through the guide, reads the privacy policy and accepts it. */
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
    public void acceptingThePolicyLeadsToTheStartScreen() {
        Robolectric.buildActivity(ActSplashScreen.class).setup();
        ActUserGuide guide = Harness.follow(ActUserGuide.class);
        assertEquals(5, guide.guidePager.getAdapter().getCount());

        Harness.clickText(guide, "Privacy policy");
        ActPrivacyPolicy policy = Harness.follow(ActPrivacyPolicy.class);
        WebView page = policy.findViewById(R.id.webView);
        assertEquals(backend.getBaseUrl() + "static/privacy-policy.html", shadowOf(page).getLastLoadedUrl());
        policy.onBackPressed();

        guide.findViewById(R.id.btnGetStarted).performClick();
        assertNull("not accepted yet", Harness.nextStarted());
        guide.acceptCheckBox.setChecked(true);
        guide.findViewById(R.id.btnGetStarted).performClick();
        ActMainScreen main = Harness.follow(ActMainScreen.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnGuest).getVisibility());
    }
}
