package app.ui.insight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class InsightFragmentTest {

    /**
     * The spendings tab shows this month's and last month's totals in the customer's currency
     * and charts each merchant's share, from the customer's payments.
     */
    @Test
    public void spendingsOfThisAndLastMonth() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = signInToHome(backend);
        Harness.await(() -> "USD".equals(IPayApplication.getInstance().getPrefs().getDefaultCurrency()));
        home.viewPager.setCurrentItem(0);
        TextView thisMonth = home.findViewById(R.id.tvThisMonth);
        Harness.await(() -> "USD 74.75".contentEquals(thisMonth.getText()));
        assertEquals("USD 129.50", ((TextView) home.findViewById(R.id.tvLastMonth)).getText().toString());
        String merchants = shadowOf((WebView) home.findViewById(R.id.wvMerchantSpendings)).getLastLoadData().data;
        assertTrue(merchants, merchants.contains("['Brown Coffee',4.50,0.00],['Lucky Supermarket',0.00,32.75]"));

        home.findViewById(R.id.btnCurKhr).performClick();
        Harness.await(() -> "KHR 0.00".contentEquals(thisMonth.getText()));
        backend.stop();
    }

    /** Signs the test customer in on ActLogin (a returning user with a PIN) and opens home. */
    private static ActHomeTabs signInToHome(Backend backend) {
        AppSettings settings = IPayApplication.getInstance().getSettings();
        settings.setLoginName(State.TEST_USER);
        settings.setPin("1234");
        settings.markPinCreated();
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(State.TEST_USER);
        ((EditText) login.findViewById(R.id.password)).setText(State.TEST_PASSWORD);
        login.findViewById(R.id.email_sign_in_button).performClick();
        Intent[] home = new Intent[1];
        Harness.await(() -> {
            for (Intent next = Harness.nextStarted(); next != null; next = Harness.nextStarted()) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(ActHomeTabs.class.getName())) {
                    home[0] = next;
                }
            }
            return home[0] != null;
        });
        // Held while the screen comes up, as a phone's first frame comes before the answers.
        synchronized (backend.state) {
            return Robolectric.buildActivity(ActHomeTabs.class, home[0]).setup().get();
        }
    }
}
