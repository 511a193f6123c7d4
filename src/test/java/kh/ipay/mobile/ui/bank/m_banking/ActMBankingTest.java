/*
 * Checks the m-banking hub's gate. With verified accounts, a feature button opens its screen and
 * the hub finishes. Once every account of the signed-in customer is marked unverified, the hub
 * opens the error page with the no-verified-accounts message and stays open.
 */
package kh.ipay.mobile.ui.bank.m_banking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.bank.m_banking.cards.ActCardManagement;

/** D3: the m-banking hub opens a feature for a customer with verified accounts, and says why not otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ActMBankingTest {

    @Test
    public void homeOpensTheHubWhichOpensCards() throws Exception {
        Harness.signInCustomer(Harness.startBackend());
        ActMBanking hub = Harness.openMBankingHub();
        assertTrue(Harness.clickButton(hub, "Cards"));
        // awaitStarted waits for the card screen's start intent; the hub is expected to finish
        // behind it.
        Harness.awaitStarted(ActCardManagement.class);
        assertTrue(hub.isFinishing());
    }

    @Test
    public void withoutAVerifiedAccountTheHubSaysSo() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = Harness.signInCustomer(backend);
        // Every account is cleared, so no verified account remains for the hub to find.
        for (State.Account account : dara.accounts) {
            account.verified = false;
        }
        ActMBanking hub = Harness.openMBankingHub();
        assertTrue(Harness.clickButton(hub, "Standing orders"));
        assertEquals(hub.getString(R.string.no_verified_accounts), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        assertFalse(hub.isFinishing());
    }
}
