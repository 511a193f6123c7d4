/*
 * Drives the utility-bill screens end to end against a local backend started and stopped around
 * each test. One test searches the biller list, opens a water biller from the grid, looks a bill
 * up by account, pays it with the PIN, then finds nothing due and an error for an unknown account.
 * Another pays an electricity bill whose answer carries an amount per currency plus a fee, and
 * which asks for the PIN before the summary. The third adds a seventh biller to the backend's
 * first category before home opens and checks that the grid shows every biller of that category.
 * The lookUp helper triggers each look-up through a focus change.
 */
package kh.ipay.mobile.ui.merchant;

import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.answer;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.confirmWithPin;
import static kh.ipay.mobile.ui.merchant.ActNearbyMerchantTest.enterPin;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * One backend per test; the third test edits its seeded categories, which must not leak into
     * the others.
     */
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
        // Filtering on "water" must keep the water billers and drop the telecom biller from the
        // same list.
        Harness.await(() -> texts(billers).contains("Battambang Water Supply") && !texts(billers).contains("Cellcard"));
        assertTrue(texts(billers).containsAll(Arrays.asList("Phnom Penh Water Supply", "Siem Reap Water Supply")));
        assertFalse(texts(billers).contains("Kampot Electricity"));
        ((SearchView) billers.findViewById(R.id.svUtlitySearch)).setQuery("", false);
        // Clearing the query restores the full list, shown by the telecom biller coming back.
        Harness.await(() -> texts(billers).contains("Cellcard"));

        withText(billers, "View All").performClick();
        ActUtilityMerchantsGrid grid = Harness.follow(ActUtilityMerchantsGrid.class);
        Harness.await(() -> texts(grid).contains("Phnom Penh Water Supply"));
        ((View) withText(grid, "Phnom Penh Water Supply").getParent()).findViewById(R.id.merchant_logo).performClick();
        ActPayment payment = Harness.follow(ActPayment.class);
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);

        // Leaving the account field looks the bill up at BanhJi and fills in what is due.
        lookUp(payment, "10020030");
        // The look-up answer fills the amount field with the 25.50 due.
        Harness.await(() -> "25.50".equals(payment.amountInput.getText().toString()));
        // Tapping the outstanding view opens the bill's details, which show the amount due.
        payment.outstandingView.performClick();
        Harness.await(() -> texts(payment).contains("USD 25.50"));
        assertTrue(texts(payment).contains("25-01-2026"));
        Harness.await(() -> payment.maxPerTransactionText.getText().toString().startsWith("USD"));
        confirmWithPin(payment);
        Harness.follow(ActPaymentSuccessPopUp.class);
        // 500.00 minus 25.50 leaves 474.50, and the biller's merchant account gains the same
        // 25.50, so no fee is charged on this bill.
        assertEquals(474.50, wallet.balance, 0.001);
        assertEquals(25.50, backend.state.merchantAccounts.get("UUP301").balance, 0.001);

        // The bill is settled: the next look-up shows nothing due.
        lookUp(payment, "10020030");
        // Looking up the same account again after payment shows USD 0.00 due.
        Harness.await(() -> texts(payment).contains("USD 0.00"));

        // An account BanhJi has no bill for gets the code's error with the stand-in's reason.
        lookUp(payment, "55555555");
        // The error page's message carries the backend's reason, which names the account looked
        // up.
        assertEquals("No bill was found for account number 55555555", Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
    }

    @Test
    public void electricityBillFromBill24IsPaidWithItsFee() {
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        withText(home, "Utility merchants").performClick();
        ActUtilityMerchant billers = Harness.follow(ActUtilityMerchant.class);
        Harness.await(() -> texts(billers).contains("Electricite du Cambodge"));
        ((View) withText(billers, "Electricite du Cambodge").getParent()).findViewById(R.id.merchant_logo).performClick();
        ActPayment payment = Harness.follow(ActPayment.class);
        State.Account wallet = backend.state.customers.get(State.TEST_USER).accounts.get(0);
        // USD can only be picked once the remark and the customer's accounts have loaded.
        Harness.await(() -> !payment.remarkInput.getText().toString().isEmpty() && payment.accountsLoaded);
        payment.usdButton.performClick();
        lookUp(payment, "EDC123456");
        // Bill24 answers with the bill in each currency it takes; picking USD takes its amount.
        Harness.await(() -> {
            payment.usdButton.performClick();
            return "42.00".equals(payment.amountInput.getText().toString());
        });
        payment.outstandingView.performClick();
        // The total is the bill plus its fee: 42.00 + 0.50 = 42.50.
        assertTrue(texts(payment).containsAll(Arrays.asList("USD 42.00", "USD 0.50", "USD 42.50", "30-01-2026")));

        // A Bill24 bill asks for the PIN first, then shows the summary; its fee is charged too.
        payment.submitButton.performClick();
        enterPin(payment);
        answer(payment, Harness.follow(ActPaymentSummary.class), "Confirm");
        Harness.follow(ActPaymentSuccessPopUp.class);
        // The fee comes out of the wallet too: 500.00 − 42.50 = 457.50.
        assertEquals(457.50, wallet.balance, 0.001);
        // The backend's due amount for this bill drops to zero once it is paid.
        assertEquals(0, backend.state.billsDue.get("302/EDC123456"), 0.001);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void viewAllShowsEveryBillerOfACategoryWithMoreThanSix() {
        // A seventh water and electricity biller joins the six seeded ones.
        List<Map<String, Object>> utility = (List<Map<String, Object>>) backend.state.utilityCategories.get(0).get("merchantList");
        // Copying a seeded entry keeps its other fields; only the id, name and code change, so it
        // counts as a distinct seventh biller.
        Map<String, Object> kep = new LinkedHashMap<>(utility.get(0));
        kep.put("utilityMerchantId", 307);
        kep.put("utilityMerchantName", "Kep Water Supply");
        kep.put("utilityCode", "KEPWS");
        // The biller is added before home opens, so the category list the app loads already
        // contains it.
        utility.add(kep);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        withText(home, "Utility merchants").performClick();
        ActUtilityMerchant billers = Harness.follow(ActUtilityMerchant.class);
        // The test waits for the "View All" link, which the test name ties to a category holding
        // more than six billers.
        Harness.await(() -> texts(billers).contains("View All"));

        withText(billers, "View All").performClick();
        ActUtilityMerchantsGrid grid = Harness.follow(ActUtilityMerchantsGrid.class);
        Harness.await(() -> texts(grid).contains("Phnom Penh Water Supply"));
        for (Map<String, Object> biller : utility) {
            // Every biller of the category, the added one included, must be in the grid; a failure
            // names the missing biller.
            assertTrue(String.valueOf(biller.get("utilityMerchantName")), texts(grid).contains(biller.get("utilityMerchantName")));
        }
    }

    /** Types the account number and leaves the field, which looks up what is due. */
    private static void lookUp(ActPayment payment, String account) {
        // The look-up runs when focus leaves the field, so focus is taken first and released only
        // after the text is set.
        payment.accountInput.requestFocus();
        payment.accountInput.setText(account);
        payment.accountInput.clearFocus();
    }
}
