package kh.ipay.mobile.ui.merchant;

import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.confirmWithPin;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.signIn;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.texts;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** C9: a water bill from the home screen: biller, account, what is due (BanhJi), paid, then nothing due. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class ActUtilityMerchantTest {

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
    public void waterBillIsLookedUpPaidAndThenNothingIsDue() {
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        withText(home, "Utility merchants").performClick();
        ActUtilityMerchant billers = Harness.follow(ActUtilityMerchant.class);
        Harness.await(() -> texts(billers).contains("Water and electricity"));
        // The list comes from the local tables the answer was stored in, and so does the search.
        ((SearchView) billers.findViewById(R.id.svUtlitySearch)).setQuery("water", false);
        Harness.await(() -> texts(billers).contains("Battambang Water Supply") && !texts(billers).contains("Cellcard"));
        assertTrue(texts(billers).containsAll(Arrays.asList("Phnom Penh Water Supply", "Siem Reap Water Supply")));
        assertFalse(texts(billers).contains("Kampot Electricity"));
        ((SearchView) billers.findViewById(R.id.svUtlitySearch)).setQuery("", false);
        Harness.await(() -> texts(billers).contains("Cellcard"));

        withText(billers, "View All").performClick();
        ActUtilityMerchantsGrid grid = Harness.follow(ActUtilityMerchantsGrid.class);
        Harness.await(() -> texts(grid).contains("Phnom Penh Water Supply"));
        ((View) withText(grid, "Phnom Penh Water Supply").getParent()).findViewById(R.id.merchant_logo).performClick();
        ActPayment payment = Harness.follow(ActPayment.class);
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);

        // Leaving the account field looks the bill up at BanhJi and fills in what is due.
        lookUp(payment, "10020030");
        Harness.await(() -> texts(payment).contains("USD 25.50"));
        assertEquals("25.50", payment.amountInput.getText().toString());
        assertTrue(texts(payment).contains("25-01-2026"));
        Harness.await(() -> payment.maxPerTransactionText.getText().toString().startsWith("USD"));
        confirmWithPin(payment);
        Harness.follow(ActPaymentSuccessPopUp.class);
        assertEquals(474.50, wallet.balance, 0.001);
        assertEquals(25.50, backend.state.merchantAccounts.get("UUP301").balance, 0.001);

        // The bill is settled: the next look-up shows nothing due.
        lookUp(payment, "10020030");
        Harness.await(() -> texts(payment).contains("USD 0.00"));

        // An account BanhJi has no bill for gets the code's error with the stand-in's reason.
        lookUp(payment, "55555555");
        ActErrorPage error = Harness.follow(ActErrorPage.class);
        assertEquals("No bill was found for account number 55555555", error.getIntent().getStringExtra("message"));
    }

    /** Types the account number and leaves the field, which looks up what is due. */
    private static void lookUp(ActPayment payment, String account) {
        payment.accountInput.requestFocus();
        payment.accountInput.setText(account);
        payment.amountInput.requestFocus();
    }
}
