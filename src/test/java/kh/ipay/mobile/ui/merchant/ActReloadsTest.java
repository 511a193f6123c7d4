/*
 * Drives the mobile top-up screen end to end against a local backend that each test starts before
 * it runs and stops after it. Each test signs in, opens home, taps the top-up entry and waits for
 * the operator and plan lists to arrive. One test checks that a malformed number and a missing
 * package are refused, then pays a package through the payment screen with the PIN and checks both
 * balances. The other checks that a package picked for one operator does not survive a switch to
 * another. Sign-in, text lookup and PIN confirmation come from another test class.
 */
package kh.ipay.mobile.ui.merchant;

import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.confirmWithPin;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.signIn;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.texts;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.withText;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** C10: a mobile top-up from the home screen: telco, plan and package from the stand-in, number, pay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ActReloadsTest {

    /**
     * A fresh backend per test, created in setUp and stopped in tearDown, so balances changed by
     * one test never reach the next.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        // The session must exist before any activity is built, since each test opens home first.
        signIn(backend);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void topUpPackageIsPaidForTheNumber() {
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        withText(home, "Top up").performClick();
        ActReloads reloads = Harness.follow(ActReloads.class);
        // The lists load asynchronously, so the test waits until all operators and both plan names
        // are on screen.
        Harness.await(() -> texts(reloads).containsAll(Arrays.asList("Cellcard", "Smart", "Metfone", "Airtime", "Data")));

        // A plan is chosen by its name: Cellcard's data packages replace its airtime ones.
        Harness.tapText(reloads, "Data");
        // After the data plan is picked, the first operator's list must show its 3.00 package and
        // no longer show the 5.00 airtime one.
        Harness.await(() -> texts(reloads).contains("3.00") && !texts(reloads).contains("5.00"));

        ((View) withText(reloads, "Smart").getParent()).findViewById(R.id.merchant_logo).performClick();
        // The second operator's list is ready once its 10.00 package shows and the "Data" plan
        // label is gone.
        Harness.await(() -> texts(reloads).contains("10.00") && !texts(reloads).contains("Data"));
        EditText mobile = reloads.findViewById(R.id.etMobile);
        mobile.setText("12345");
        reloads.findViewById(R.id.btnNext).performClick();
        // Five digits fail on the field itself, before any package check.
        assertEquals(reloads.getString(R.string.error_invalid_mobile), String.valueOf(mobile.getError()));

        mobile.setText("012345678");
        reloads.findViewById(R.id.btnNext).performClick();
        // A valid number with no package chosen opens the error page instead of the payment
        // screen.
        assertEquals(reloads.getString(R.string.package_no_select),
                Harness.follow(ActErrorPage.class).getIntent().getStringExtra("message"));

        Harness.tapText(reloads, "10.00");
        reloads.findViewById(R.id.btnNext).performClick();
        ActPayment payment = Harness.follow(ActPayment.class);
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);
        // The payment screen arrives with the number as its account and the package price as its
        // amount.
        assertEquals("012345678", payment.accountInput.getText().toString());
        assertEquals("10.00", payment.amountInput.getText().toString());
        Harness.await(() -> !payment.remarkInput.getText().toString().isEmpty());
        payment.usdButton.performClick();
        // Waiting for the limit to show USD makes sure the limits for the chosen currency are
        // loaded before paying.
        Harness.await(() -> payment.maxPerTransactionText.getText().toString().startsWith("USD"));
        confirmWithPin(payment);
        Harness.follow(ActPaymentSuccessPopUp.class);
        // 500.00 seeded minus 10.00 gives 490.00, and the operator's merchant account gains
        // exactly 10.00, so no fee is taken.
        assertEquals(490.00, wallet.balance, 0.001);
        assertEquals(10.00, backend.state.merchantAccounts.get("UUP402").balance, 0.001);
    }

    @Test
    public void aPackageChosenForOneTelcoIsNotPaidForTheNext() {
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        withText(home, "Top up").performClick();
        ActReloads reloads = Harness.follow(ActReloads.class);
        Harness.await(() -> texts(reloads).containsAll(Arrays.asList("Cellcard", "Smart", "Airtime", "5.00")));

        ((View) withText(reloads, "Smart").getParent()).findViewById(R.id.merchant_logo).performClick();
        Harness.await(() -> texts(reloads).contains("10.00"));
        Harness.tapText(reloads, "10.00");
        ((View) withText(reloads, "Cellcard").getParent()).findViewById(R.id.merchant_logo).performClick();
        // Switching operators reloads the packages; the 10.00 package disappearing shows the list
        // really changed.
        Harness.await(() -> texts(reloads).contains("5.00") && !texts(reloads).contains("10.00"));
        ((EditText) reloads.findViewById(R.id.etMobile)).setText("012345678");
        reloads.findViewById(R.id.btnNext).performClick();
        // The earlier selection is not carried over, so Next reports that no package is selected.
        assertEquals(reloads.getString(R.string.package_no_select),
                Harness.follow(ActErrorPage.class).getIntent().getStringExtra("message"));
    }
}
