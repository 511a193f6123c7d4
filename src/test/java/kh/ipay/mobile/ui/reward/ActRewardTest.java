/*
 * Reaches the rewards screen through home and the mobile-banking hub, and reads the points
 * balance. Pressing the USD button then shows the points' worth at 100 points to a dollar. Each
 * test starts its own backend. The first test cashes back USD 5 into the second linked account and
 * checks the balance, the points left, and the daily cap after a large new payment. The second
 * test checks that the form refuses an amount above the points' worth. shownPoints and openRewards
 * are shared by both tests.
 */
package kh.ipay.mobile.ui.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** D11: reward points, and cash back of points into a linked account. */
@RunWith(RobolectricTestRunner.class)
public class ActRewardTest {

    @Test
    public void pointsAreTakenAsCashBackIntoALinkedAccount() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        // The second linked account. The spinner's index 1 below is expected to be this account,
        // and the success message names it.
        State.Account aba = dara.accounts.get(1);
        double before = aba.balance;
        ActReward reward = openRewards(backend);
        // Points come from the payments in the history (10 a dollar) and a welcome bonus.
        int points = shownPoints(reward);
        // The USD 5 cashed back below costs 500 points, so the balance needs to be well above
        // that.
        assertTrue(points > 2500);
        reward.findViewById(R.id.btnCurUsd).performClick();
        // Points over 100 give dollars, with grouping under Locale.ROOT. For example, 2,750 points
        // give "27.50" and 123,456 points give "1,234.56".
        String worth = String.format(Locale.ROOT, "%,.2f", points / 100.0);
        assertEquals(worth, ((TextView) reward.findViewById(R.id.tvAmount)).getText().toString());

        reward.findViewById(R.id.btnRedeem).performClick();
        Spinner accounts = reward.findViewById(R.id.spnAccounts);
        // The spinner fills once the linked accounts arrive, and two are expected.
        Harness.await(() -> accounts.getCount() == 2);
        accounts.setSelection(1);
        EditText amount = reward.findViewById(R.id.etAmount);
        amount.requestFocus();
        // The hint is checked after focus is taken, and it shows the range from USD 1.00 up to the
        // points' worth.
        Harness.await(() -> ("(USD 1.00 - " + worth + ")").equals(String.valueOf(amount.getHint())));
        amount.setText("5");
        reward.findViewById(R.id.btnCashBack).performClick();

        Intent done = Harness.awaitStarted(ActErrorPage.class);
        assertEquals("USD 5.00 cash back has been paid into ABA Bank (000111222).", done.getStringExtra("message"));
        // The backend updates the account object in place, so the original balance plus 5 is
        // expected.
        assertEquals(before + 5, aba.balance, 0.001);
        // 500 points went; the rest are shown on the next visit.
        ActReward again = Robolectric.buildActivity(ActReward.class).setup().get();
        // USD 5 at 100 points a dollar is 500 points.
        assertEquals(points - 500, shownPoints(again));

        // With points enough for more, the day's first cash back counts against the daily USD 500.
        backend.state.record(dara, aba, "PAYMENT", "Rent", "Landlord", "USD", -60000, 0);
        ActReward third = Robolectric.buildActivity(ActReward.class).setup().get();
        // Called only to wait until the points have loaded. The count itself is not needed.
        shownPoints(third);
        third.findViewById(R.id.btnCurUsd).performClick();
        third.findViewById(R.id.btnRedeem).performClick();
        EditText more = third.findViewById(R.id.etAmount);
        more.requestFocus();
        Harness.await(() -> "(USD 1.00 - 495.00)".equals(String.valueOf(more.getHint())));
    }

    @Test
    public void moreThanThePointsAreWorthIsRefusedOnTheForm() throws Exception {
        Backend backend = Harness.startBackend();
        ActReward reward = openRewards(backend);
        int points = shownPoints(reward);
        reward.findViewById(R.id.btnCurUsd).performClick();
        reward.findViewById(R.id.btnRedeem).performClick();
        EditText amount = reward.findViewById(R.id.etAmount);
        amount.requestFocus();
        Harness.await(() -> String.valueOf(amount.getHint()).startsWith("(USD"));
        // Integer division plus 1 always lands above the worth. For example, 2,750 points give 27
        // + 1 = 28, which is more than 27.50.
        amount.setText(String.valueOf(points / 100 + 1));
        reward.findViewById(R.id.btnCashBack).performClick();
        // The error text must match exactly, including the missing space before the second "USD".
        assertEquals(reward.getString(R.string.min_amount) + " USD 1.00- USD " + String.format(Locale.ROOT, "%,.2f", points / 100.0),
                String.valueOf(amount.getError()));
    }

    /**
     * Waits until the points view holds only digits and commas, so text shown before loading does
     * not match. It then parses with the commas removed, so "2,750" becomes 2750.
     */
    private static int shownPoints(ActReward reward) {
        TextView view = reward.findViewById(R.id.tvPoints);
        Harness.await(() -> view.getText().toString().matches("[0-9,]+"));
        return Integer.parseInt(view.getText().toString().replace(",", ""));
    }

    /** Signed in → home → Mobile banking → Rewards. */
    private static ActReward openRewards(Backend backend) {
        ActHomeTabs home = Harness.signInToHome(backend);
        // Navigation starts only after the app's settings report verified accounts.
        Harness.await(() -> IPayApplication.getInstance().getSettings().hasVerifiedAccounts());
        // clickButton reports whether a button with that text was found, so a missing entry fails
        // here.
        assertTrue(Harness.clickButton(home, "Mobile banking"));
        ActMBanking hub = Harness.follow(ActMBanking.class);
        assertTrue(Harness.clickButton(hub, "Rewards"));
        return Harness.follow(ActReward.class);
    }
}
