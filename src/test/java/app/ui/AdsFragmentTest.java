/*
 * Robolectric test that signs in against the local test backend, opens the deals tab, checks the
 * list of deals and then follows the first row into the deal screen. Harness.await polls for each
 * value, because the adapter and the detail fields are filled only after the server's replies
 * arrive.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.iad.ActViewiAd;

@RunWith(RobolectricTestRunner.class)
public class AdsFragmentTest {

    /** The deals tab lists the running deals, newest first, and opens one. */
    @Test
    public void listsRunningDealsAndOpensOne() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = Harness.signInToHome(backend);
        // Page 3 of the home pager holds the adsList read below.
        home.viewPager.setCurrentItem(3);
        ListView ads = home.findViewById(R.id.adsList);
        Harness.await(() -> ads.getAdapter() != null);
        assertEquals(2, ads.getAdapter().getCount());
        // Builds row 0 through the adapter, as the list does, so its views can be read without
        // laying out the list.
        android.view.View row = ads.getAdapter().getView(0, null, ads);
        assertEquals("Rice cooker at Lucky Supermarket", ((TextView) row.findViewById(R.id.advTitle)).getText().toString());

        row.performClick();
        ActViewiAd deal = Harness.follow(ActViewiAd.class);
        TextView price = deal.findViewById(R.id.tvPrice);
        // The price is awaited rather than read at once, because the deal screen loads it after it
        // opens; merchant and quantity are read only after that.
        Harness.await(() -> "USD 39.90".contentEquals(price.getText()));
        assertEquals("Lucky Supermarket", ((TextView) deal.findViewById(R.id.tvMerchant)).getText().toString());
        assertEquals("20", ((TextView) deal.findViewById(R.id.tvQuantity)).getText().toString());
        backend.stop();
    }
}
