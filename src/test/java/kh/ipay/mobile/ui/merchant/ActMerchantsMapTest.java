package kh.ipay.mobile.ui.merchant;

import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.signIn;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;

/**
 * C3: the merchants' map, from the nearby list's map icon. Google Maps draws nothing without
 * Google Play services on the phone, so what runs here is the category strip and the places the
 * markers are made from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ActMerchantsMapTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        signIn(backend);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void mapListsTheCategoriesWithEveryBranch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActNearbyMerchant nearby = Robolectric.buildActivity(ActNearbyMerchant.class).setup().get();
        nearby.findViewById(R.id.ivActionBarRight).performClick();
        ActMerchantsMap map = Harness.follow(ActMerchantsMap.class);

        // "All" first, then the stand-in's categories; "All" holds every branch of the others.
        Harness.await(() -> texts(map).contains("Services"));
        assertTrue(texts(map).containsAll(Arrays.asList("All", "Food and drink", "Shopping", "Services")));
        assertEquals(4, map.categories.size());
        assertEquals(6, map.categories.get(0).getMerchants().size());
        assertEquals("Riverside", map.categories.get(1).getMerchants().get(0).getMerchantBranchName());
        assertEquals("11.5696", map.categories.get(1).getMerchants().get(0).getLatitude());
    }
}
