/*
 * Drives opening a fixed deposit. signIn logs in through the app's login service and fills the
 * session by hand. openStepTwo goes from the home button through the pop-up to the open form,
 * fills step 1 and checks the quoted rate and net interest. Each test then submits step 2 and
 * checks the success page, the backend balance or the bank spinner. The third test holds
 * backend.state's monitor so that the submit's answer comes only after the form has stepped back.
 */
package kh.ipay.mobile.ui.fixed_deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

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
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** D6: open a fixed deposit from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ActOpenFixedDepositTest {

    @Test
    public void openingADepositQuotesItsInterestAndTakesTheMoneyFromTheAccount() throws Exception {
        Backend backend = Harness.startBackend();
        ActOpenFixedDeposit open = openStepTwo(backend);
        EditText principalAccount = open.findViewById(R.id.etPrincipleCreditAccount);
        // Step 2 presets the principal credit account to the number of the account picked on step
        // 1.
        assertEquals("000111222", principalAccount.getText().toString());
        open.findViewById(R.id.btnSubmit).performClick();
        ActErrorPage done = Harness.follow(ActErrorPage.class);
        assertEquals(open.getString(R.string.new_fd_successful), done.getIntent().getStringExtra("message"));

        State.Account aba = backend.state.customers.get(State.TEST_USER).accounts.get(1);
        // 1,200.00 minus the 500 deposited leaves 700.00.
        assertEquals(700.00, aba.balance, 0.001);
        // Back from the message, the list shows the new deposit next to the earlier one.
        org.robolectric.Shadows.shadowOf(open).receiveResult(done.getIntent(), android.app.Activity.RESULT_OK, null);
        ActFixedDepositList list = Harness.follow(ActFixedDepositList.class);
        // The form is closed, so back from the list can't submit it again.
        assertTrue(open.isFinishing());
        android.widget.ListView deposits = list.findViewById(R.id.lvFixedDeposit);
        // The count is two: the seeded deposit plus the new one.
        Harness.await(() -> deposits.getAdapter() != null && deposits.getAdapter().getCount() == 2);
    }

    @Test
    public void aBankThatDoesNotSayWhetherItTakesDepositsIsLeftOutOfTheCreditBanks() throws Exception {
        Backend backend = Harness.startBackend();
        backend.state.banks.get(4).remove("fixedDepositEnabled");   // Canadia Bank
        ActOpenFixedDeposit open = openStepTwo(backend);

        Spinner banks = open.findViewById(R.id.spnBank);
        Harness.await(() -> banks.getAdapter() != null);
        // With its flag removed, that bank is absent, and the two banks that remain keep this
        // order.
        assertEquals(2, banks.getCount());
        assertEquals("ABA Bank", banks.getItemAtPosition(0));
        assertEquals("ACLEDA Bank", banks.getItemAtPosition(1));
    }

    @Test
    public void aDepositAnsweredAfterTheCustomerWentBackAStepIsStillConfirmed() throws Exception {
        Backend backend = Harness.startBackend();
        ActOpenFixedDeposit open = openStepTwo(backend);
        // The server answers only once the customer is back on step 1.
        synchronized (backend.state) {
            open.findViewById(R.id.btnSubmit).performClick();
            open.onBackPressed();
            // Idling runs the queued back press, so the form is on step 1 while the answer is
            // still held back.
            Harness.idle(0);
            // Step 2's submit button is gone from the view tree, which shows the step change
            // happened before the lock was released.
            assertNull(open.findViewById(R.id.btnSubmit));
        }
        // Once the monitor is released the answer comes through, and the success page opens even
        // though the form has left step 2.
        ActErrorPage done = Harness.follow(ActErrorPage.class);
        assertEquals(open.getString(R.string.new_fd_successful), done.getIntent().getStringExtra("message"));
    }

    /** Home → Fixed deposit → Open; step 1 filled in for USD 500 over 12 months from ABA Bank, then Next. */
    private static ActOpenFixedDeposit openStepTwo(Backend backend) {
        IPayApplication app = signIn(backend);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.await(() -> app.getSession().hasVerifiedAccounts());
        assertTrue(Harness.clickButton(home, "Fixed deposit"));
        Harness.follow(ActFixedDepositPopUp.class).findViewById(R.id.btnOpenFD).performClick();
        ActOpenFixedDeposit open = Harness.follow(ActOpenFixedDeposit.class);
        Spinner accounts = open.findViewById(R.id.spnSelectedAccount);
        Spinner terms = open.findViewById(R.id.spnTerm);
        TextView effectiveDate = open.findViewById(R.id.etEffectiveDate);
        // Three loads must finish before the form can be filled: the account adapter, a term list
        // with more than one entry, and the default effective date.
        Harness.await(() -> accounts.getAdapter() != null && terms.getCount() > 1 && effectiveDate.length() > 0);
        accounts.setSelection(1);   // ABA Bank, USD 1,200.00
        terms.setSelection(3);      // 12 months
        // Idling lets the term selection update the quoted rate before the amount is typed.
        Harness.idle(100);
        ((EditText) open.findViewById(R.id.etAmountFDPrinciple)).setText("500");
        TextView rate = open.findViewById(R.id.tvIntRate);
        // tvIntTax holds the net interest: 500 × 5.50% is 27.50, tax at 6% of that is 1.65, and
        // 27.50 minus 1.65 leaves 25.85.
        TextView netInterest = open.findViewById(R.id.tvIntTax);
        // 500 at 5.50% for a year, less 6% tax.
        Harness.await(() -> "USD 25.85".contentEquals(netInterest.getText()));
        assertEquals("5.50", rate.getText().toString());
        open.findViewById(R.id.btnNext).performClick();
        // Next moves the form to step 2, and the idle lets that step lay out before the caller
        // reads it.
        Harness.idle(100);
        return open;
    }

    /** Signs the seeded customer in and puts the tokens in place as ActLogin does. */
    private static IPayApplication signIn(Backend backend) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        String[] body = new String[1];
        // The callback only records the raw response body; the test waits for it to be set before
        // parsing.
        app.getLoginService(app).login(State.TEST_USER, State.TEST_PASSWORD, (response, code) -> body[0] = response);
        Harness.await(() -> body[0] != null);
        // The body is parsed as IsLoginSuccess so that its access and refresh tokens can go into
        // the session.
        IsLoginSuccess login = new Gson().fromJson(body[0], IsLoginSuccess.class);
        app.getSession().setAccessToken(login.getAccess_token());
        app.getSession().setRefreshToken(login.getRefresh_token());
        app.getSession().setLoginName(State.TEST_USER);
        app.getSession().setLoggedIn(true);
        app.getSession().setSessionState("Active");
        // The customer id and names are copied from the seeded backend record rather than from the
        // login answer.
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        app.getSession().setCustomerId(dara.customerId);
        app.getSession().setFirstName(dara.firstName);
        app.getSession().setLastName(dara.lastName);
        return app;
    }
}
