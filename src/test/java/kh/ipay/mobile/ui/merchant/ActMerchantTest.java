package kh.ipay.mobile.ui.merchant;

import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.clickable;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.signIn;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.texts;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.favourite.ActFavourite;
import kh.ipay.mobile.ui.favourite.ActMyFavourites;

/** C3: the merchant list of the favourites' "add a merchant", by category and by search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ActMerchantTest {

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
    public void merchantsByCategoryAndSearchAreAddedAsFavourite() {
        ActMyFavourites favourites = Robolectric.buildActivity(ActMyFavourites.class).setup().get();
        favourites.findViewById(R.id.btnAddFav).performClick();
        favourites.findViewById(R.id.btnMerchant).performClick();
        ActMerchant merchants = Harness.follow(ActMerchant.class);

        // Without Google Play services on the phone the fused location can't connect, so the
        // screen lists every merchant by category.
        Harness.await(() -> texts(merchants).contains("Angkor Books"));
        assertTrue(texts(merchants).containsAll(Arrays.asList("Food and drink", "Brown Coffee", "Khmer Kitchen",
                "Shopping", "Lucky Supermarket", "Services", "City Parking", merchants.getString(R.string.all_merchants))));

        // The screen loads the list twice at start (again when the location client gives up):
        // both answers arrive before the search, so neither overwrites its result.
        Harness.await(() -> backend.getLog().stream().filter(call -> call.endsWith("/merchants/search")).count() == 2);
        Harness.idle(500);
        ((SearchView) merchants.findViewById(R.id.merchantSearch)).setQuery("kitchen", true);
        Harness.await(() -> !texts(merchants).contains("Angkor Books"));
        assertEquals(Arrays.asList("Food and drink", "Khmer Kitchen"), texts(merchants).subList(
                texts(merchants).indexOf("Food and drink"), texts(merchants).indexOf("Food and drink") + 2));
        assertFalse(texts(merchants).contains("Brown Coffee"));

        clickable(withText(merchants, "Khmer Kitchen")).performClick();
        Intent add = Harness.nextStarted();
        assertEquals(ActFavourite.class.getName(), add.getComponent().getClassName());
        assertEquals("Normal_merchant", add.getStringExtra("payee_type"));
        assertEquals(104, add.getIntExtra("id", 0));
    }
}
