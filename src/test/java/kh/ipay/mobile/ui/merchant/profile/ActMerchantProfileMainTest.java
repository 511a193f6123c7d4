/*
 * Drives the nearby-merchant list into one merchant's profile and checks what the profile shows
 * and where it leads. A fresh backend is started and signed into before each test and stopped
 * after it. The single test follows one path: open the profile from a list row, check the first
 * branch, switch branch, open a photo and report it, then open the chosen branch's location. Each
 * screen is reached with Harness.follow, so each step needs the previous click to have started the
 * next activity. The helpers imported from the nearby-list test supply sign-in, GPS, position and
 * text lookups.
 */
package kh.ipay.mobile.ui.merchant.profile;

import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.enableGps;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.signIn;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.standAtWatPhnom;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.texts;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.merchant.ActNearbyMerchant;

/** C3: a merchant's profile from the nearby list: rating, branches, today's hours, photos, a photo report and a branch's location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ActMerchantProfileMainTest {

    /**
     * Created in setUp and stopped in tearDown, so no backend state carries from one test into
     * another.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        // The session exists before any activity is built, so the nearby list loads already signed
        // in.
        signIn(backend);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void profileShowsTheMerchantAndTakesAPhotoReport() {
        // Location is switched on before the list activity is created, and the position is set
        // afterwards; the wait below ends when the merchant's row appears.
        enableGps();
        ActNearbyMerchant nearby = Robolectric.buildActivity(ActNearbyMerchant.class).setup().get();
        standAtWatPhnom();
        Harness.await(() -> texts(nearby).contains("Brown Coffee"));
        ((View) withText(nearby, "Brown Coffee").getParent()).findViewById(R.id.ivMerchantProfile).performClick();

        // Harness.follow hands back the profile activity that the row's profile icon started.
        ActMerchantProfileMain profile = Harness.follow(ActMerchantProfileMain.class);
        // The first branch's hours mark the profile as loaded; only then are the rating, area,
        // year and facilities checked together.
        Harness.await(() -> texts(profile).contains("07:00 AM - 09:00 PM"));
        assertTrue(texts(profile).containsAll(Arrays.asList("4.3", "Riverside", "2009", "Free wifi, outdoor seating")));
        // The other branch keeps later hours (once the first branch's answers are all in).
        Harness.idle(500);
        ((Spinner) profile.findViewById(R.id.spnMerchantBranch)).setSelection(1);
        // Index 1 is the second branch, and only its later closing time shows that the profile
        // reloaded for that branch.
        Harness.await(() -> texts(profile).contains("07:00 AM - 10:00 PM"));

        // A photo is reported: "Other" needs a reason.
        GridView photos = profile.findViewById(R.id.gvPhotos);
        // Both thumbnails must be laid out first, since getChildAt(1) has no child to click until
        // then.
        Harness.await(() -> photos.getChildCount() == 2);
        photos.getChildAt(1).performClick();
        ActViewMerchantImage photo = Harness.follow(ActViewMerchantImage.class);
        photo.findViewById(R.id.ivMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The report item goes through the popup's click listener, taken from its shadow, instead
        // of a tap on a rendered menu.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.report_photo));
        ActReportMerchantImage report = Harness.follow(ActReportMerchantImage.class);
        // The wait ends once the reasons have loaded, and the report screen offers Other but not
        // Out of date.
        Harness.await(() -> texts(report).contains("Other"));
        assertFalse(texts(report).contains("Out of date"));
        withText(report, "Other").performClick();
        // Reporting with Other chosen and no reason text starts the error page with the
        // enter-a-reason message.
        report.findViewById(R.id.btnReport).performClick();
        Intent error = Harness.nextStarted();
        assertEquals(ActErrorPage.class.getName(), error.getComponent().getClassName());
        assertEquals(report.getString(R.string.err_enter_report_reason), error.getStringExtra("message"));

        ((EditText) report.findViewById(R.id.etReportReason)).setText("The photo shows a different shop");
        report.findViewById(R.id.btnReport).performClick();
        Harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Exactly one image-report POST for this merchant is expected, so the first, refused
        // attempt sent nothing to the server.
        assertEquals(1, backend.getLog().stream().filter(call -> call.equals("POST /merchants/101/image-reports")).count());

        // The chosen branch's address opens its location.
        profile.findViewById(R.id.tabContactUs).performClick();
        // The address shows only once the contact tab is open, and it belongs to the second
        // branch, which is still selected.
        Harness.await(() -> texts(profile).contains("208 Street 57, Chamkarmon"));
        withText(profile, "208 Street 57, Chamkarmon").performClick();
        ActMerchantBranchLocation location = Harness.follow(ActMerchantBranchLocation.class);
        // The location screen gets the merchant name and the branch's coordinates; a zero
        // tolerance demands exact doubles.
        assertEquals("Brown Coffee", location.merchantName);
        assertEquals(11.5490, location.latitude, 0);
        assertEquals(104.9240, location.longitude, 0);
    }
}
