package app.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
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
import kh.ipay.mobile.ui.iad.ActViewiAd;
import kh.ipay.mobile.ui.profile.ActLogin;
import kh.ipay.mobile.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AdsFragmentTest {

    /** The deals tab lists the running deals, newest first, and opens one. */
    @Test
    public void listsRunningDealsAndOpensOne() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = signInToHome(backend);
        home.viewPager.setCurrentItem(3);
        ListView ads = home.findViewById(R.id.adsList);
        Harness.await(() -> ads.getAdapter() != null);
        assertEquals(2, ads.getAdapter().getCount());
        android.view.View row = ads.getAdapter().getView(0, null, ads);
        assertEquals("Rice cooker at Lucky Supermarket", ((TextView) row.findViewById(R.id.advTitle)).getText().toString());

        row.performClick();
        ActViewiAd deal = Harness.follow(ActViewiAd.class);
        TextView price = deal.findViewById(R.id.tvPrice);
        Harness.await(() -> "USD 39.90".contentEquals(price.getText()));
        assertEquals("Lucky Supermarket", ((TextView) deal.findViewById(R.id.tvMerchant)).getText().toString());
        assertEquals("20", ((TextView) deal.findViewById(R.id.tvQuantity)).getText().toString());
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
