/*
 * Drives the fixed-deposit screens against the Harness backend after a PIN sign-in. openDeposit
 * walks home, mobile banking and the fixed-deposit list to the customer's single deposit. Each
 * test starts from that details screen. One test closes the deposit early and checks the quoted
 * payout and the credited balance in backend.state. The other changes the maturity condition, then
 * reopens the list to see the details screen change.
 */
package kh.ipay.mobile.ui.fixed_deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** D7: view a fixed deposit, close it early or change its maturity condition. */
@RunWith(RobolectricTestRunner.class)
public class ActFixedDepositListTest {

    /**
     * The quote arrives asynchronously, so the total's "USD" prefix is awaited before any figure
     * is read.
     */
    @Test
    public void closingADepositEarlyShowsThePayoutAndPaysItBack() throws Exception {
        Backend backend = Harness.startBackend();
        Harness.signInWithPin(backend, "2580");
        ActFixedDepositDetails details = openDeposit();
        details.findViewById(R.id.btnCloseFD).performClick();
        ActFdCloseConfirm confirm = Harness.follow(ActFdCloseConfirm.class);
        TextView total = confirm.findViewById(R.id.tvTotAmtReceived);
        Harness.await(() -> total.getText().toString().startsWith("USD"));
        // USD 1,000 at 5.50% for 92 days, earning the 0.25% savings rate instead, net of 6% tax.
        assertEquals("USD 13.03", ((TextView) confirm.findViewById(R.id.tvIntCredited)).getText().toString());
        assertEquals("USD 1,000.59", total.getText().toString());
        assertEquals("000111222", ((TextView) confirm.findViewById(R.id.tvCreditAccNo)).getText().toString());

        // Confirming asks for the PIN, which answerPin supplies on the same screen before the
        // result page is followed.
        confirm.findViewById(R.id.btnConfirm).performClick();
        Harness.answerPin(confirm, "2580");
        ActErrorPage done = Harness.follow(ActErrorPage.class);
        assertEquals(confirm.getString(R.string.success), done.getIntent().getStringExtra("title"));
        // The second seeded account starts at USD 1,200.00, and 1,200.00 plus the 1,000.59 payout
        // gives 2,200.59.
        assertEquals(2200.59, backend.state.customers.get(State.TEST_USER).accounts.get(1).balance, 0.001);
    }

    @Test
    public void changingTheMaturityConditionLeavesItPendingUntilMaturity() throws Exception {
        Backend backend = Harness.startBackend();
        Harness.signInWithPin(backend, "2580");
        ActFixedDepositDetails details = openDeposit();
        details.findViewById(R.id.btnChangeFdCondition).performClick();
        ActChangeFdCondition change = Harness.follow(ActChangeFdCondition.class);
        // A deposit with no condition set opens with None selected.
        assertTrue(((RadioButton) change.findViewById(R.id.rbNone)).isChecked());
        ((RadioButton) change.findViewById(R.id.rbRolloverP)).setChecked(true);
        ((RadioButton) change.findViewById(R.id.rbMonthly)).setChecked(true);
        change.findViewById(R.id.btnProceed).performClick();
        Harness.answerPin(change, "2580");
        // The screen finishing after the PIN is the test's sign that the change was accepted.
        Harness.await(change::isFinishing);

        // A new list activity is built so that the details are fetched again from the backend, not
        // taken from the screens already open.
        ActFixedDepositList list = Robolectric.buildActivity(ActFixedDepositList.class).setup().get();
        ListView deposits = list.findViewById(R.id.lvFixedDeposit);
        Harness.await(() -> deposits.getAdapter() != null && deposits.getCount() == 1);
        deposits.getAdapter().getView(0, null, deposits).performClick();
        ActFixedDepositDetails again = Harness.follow(ActFixedDepositDetails.class);
        // Once a change is pending, the change button is hidden and the maturity info is shown
        // instead.
        assertEquals(View.GONE, again.findViewById(R.id.btnChangeFdCondition).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.lytMaturityInfo).getVisibility());
    }

    /** Home, mobile banking, fixed deposits, then the customer's one deposit. */
    private static ActFixedDepositDetails openDeposit() {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        // The home buttons are clicked only after the session reports verified accounts.
        Harness.await(() -> app.getSession().hasVerifiedAccounts());
        assertTrue(Harness.clickButton(home, "Mobile banking"));
        ActMBanking banking = Harness.follow(ActMBanking.class);
        assertTrue(Harness.clickButton(banking, "Fixed deposits"));
        ActFixedDepositList list = Harness.follow(ActFixedDepositList.class);
        ListView deposits = list.findViewById(R.id.lvFixedDeposit);
        Harness.await(() -> deposits.getAdapter() != null && deposits.getCount() == 1);
        // The row is built directly from the adapter, outside the list. Clicking it still opens
        // the details, which shows its click handling sits on the row view itself.
        View row = deposits.getAdapter().getView(0, null, deposits);
        assertEquals("USD 1,000.00", ((TextView) row.findViewById(R.id.txtAmount)).getText().toString());
        row.performClick();
        return Harness.follow(ActFixedDepositDetails.class);
    }
}
