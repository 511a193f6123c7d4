/*
 * Robolectric test of the spendings tab: after sign-in it waits for the default currency to
 * settle, then checks both monthly totals and the chart data the tab loads into its WebView, and
 * then checks that switching to KHR reloads the total. Each value is awaited because the tab fills
 * it after server replies.
 */
package app.ui.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;

@RunWith(RobolectricTestRunner.class)
public class InsightFragmentTest {

    /**
     * The spendings tab shows this month's and last month's totals in the customer's currency
     * and charts each merchant's share, from the customer's payments.
     */
    @Test
    public void spendingsOfThisAndLastMonth() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = Harness.signInToHome(backend);
        // Waits until USD is the stored default currency, so that the totals checked below are
        // expected in USD and not in an earlier default.
        Harness.await(() -> "USD".equals(IPayApplication.getInstance().getPrefs().getDefaultCurrency()));
        home.viewPager.setCurrentItem(0);
        TextView thisMonth = home.findViewById(R.id.tvThisMonth);
        Harness.await(() -> "USD 74.75".contentEquals(thisMonth.getText()));
        assertEquals("USD 129.50", ((TextView) home.findViewById(R.id.tvLastMonth)).getText().toString());
        // The chart is checked through the HTML last loaded into the WebView, by looking for the
        // literal array entries of two merchants.
        String merchants = shadowOf((WebView) home.findViewById(R.id.wvMerchantSpendings)).getLastLoadData().data;
        assertTrue(merchants, merchants.contains("['Brown Coffee',4.50,0.00],['Lucky Supermarket',0.00,32.75]"));

        home.findViewById(R.id.btnCurKhr).performClick();
        // Awaited again, because the total after the currency switch is shown only once the new
        // figures have loaded.
        Harness.await(() -> "KHR 0.00".contentEquals(thisMonth.getText()));
        backend.stop();
    }
}
