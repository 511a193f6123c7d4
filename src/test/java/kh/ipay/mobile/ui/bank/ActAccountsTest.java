package kh.ipay.mobile.ui.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.bank.m_banking.ActMyBankAccounts;
import kh.ipay.mobile.ui.common.ActErrorPage;

/** D1: link a bank account and verify it with the small deposit before the countdown ends. */
@RunWith(RobolectricTestRunner.class)
public class ActAccountsTest {

    @Test
    public void aNewCustomerLinksAnAccountAndVerifiesTheDeposit() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer vanna = newCustomer(backend);
        ActAccounts accounts = openLinking();

        State.Account linked = register(backend, accounts, vanna);
        // Linking alone leaves the account unverified. The assertions below expect that entering
        // the matching amount marks it both verified and default.
        assertFalse(linked.verified);
        ((TextView) accounts.findViewById(R.id.etAmount1)).setText(String.format(Locale.ROOT, "%.2f", deposit(vanna, linked)));
        accounts.findViewById(R.id.btnVerify).performClick();

        // Success is also reported through ActErrorPage, with the text in its "message" extra.
        // awaitStarted skips any screens started before it.
        Intent shown = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(accounts.getString(R.string.verification_success), shown.getStringExtra("message"));
        assertTrue(linked.verified);
        assertTrue(linked.isDefault);
    }

    @Test
    public void aWrongAmountOrALateOneIsRefused() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer vanna = newCustomer(backend);
        ActAccounts accounts = openLinking();
        State.Account linked = register(backend, accounts, vanna);
        TextView amount = accounts.findViewById(R.id.etAmount1);
        double deposit = deposit(vanna, linked);

        // Picks an amount that can never equal the deposit. For example, a deposit of 0.37 gets
        // "0.99" and a deposit of 0.80 gets "0.01".
        amount.setText(deposit > 0.5 ? "0.01" : "0.99");
        accounts.findViewById(R.id.btnVerify).performClick();
        assertEquals("The amount does not match the deposit made to your account.", Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));

        // Sixteen minutes later the right amount comes too late.
        vanna.transactions.get(0).time -= 16 * 60 * 1000;
        // Locale.ROOT with two decimals keeps a dot as the separator whatever the default locale,
        // so 0.37 is sent as "0.37". Because the clock was moved back, the right amount now falls
        // outside the window.
        amount.setText(String.format(Locale.ROOT, "%.2f", deposit));
        accounts.findViewById(R.id.btnVerify).performClick();
        Intent late = Harness.awaitStarted(ActErrorPage.class);
        assertEquals("The time to verify this account is over. Please link it again.", late.getStringExtra("message"));
        // The late refusal carries requestCode 1, while the wrong-amount refusal is not checked
        // for one.
        assertEquals(1, late.getIntExtra("requestCode", 0));
        assertFalse(linked.verified);
    }

    @Test
    public void aBankListRefusedWithoutAnErrorCodeShowsTheServersMessage() throws Exception {
        Backend backend = Harness.startBackend();
        newCustomer(backend);
        // Set before any screen opens, so the first bank-list request is refused with this text
        // and no error code. The app shows that text unchanged.
        backend.state.bankListRefusal = "The bank list is being updated. Please try again shortly.";
        ActMBanking hub = Robolectric.buildActivity(ActMBanking.class).setup().get();
        assertTrue(Harness.clickButton(hub, "My accounts"));
        Harness.follow(ActMyBankAccounts.class);
        Harness.follow(ActAccounts.class);

        Intent shown = Harness.awaitStarted(ActErrorPage.class);
        assertEquals("The bank list is being updated. Please try again shortly.", shown.getStringExtra("message"));
    }

    @Test
    public void aBankListArrivingAfterTheCustomerLeftCausesNoCrash() throws Exception {
        Backend backend = Harness.startBackend();
        newCustomer(backend);
        GridView banks;
        synchronized (backend.state) {
            ActivityController<ActAccounts> accounts = Robolectric.buildActivity(ActAccounts.class).setup();
            banks = accounts.get().findViewById(R.id.gridView);
            accounts.pause().stop().destroy();
        }
        // Passes if the late answer still sets the adapter without throwing. await fails after
        // thirty seconds otherwise.
        Harness.await(() -> banks.getAdapter() != null);
    }

    /** Home's m-banking hub → My accounts, which sends a customer with nothing linked on to linking. */
    private static ActAccounts openLinking() {
        ActMBanking hub = Robolectric.buildActivity(ActMBanking.class).setup().get();
        assertTrue(Harness.clickButton(hub, "My accounts"));
        Harness.follow(ActMyBankAccounts.class);
        ActAccounts accounts = Harness.follow(ActAccounts.class);
        GridView banks = accounts.findViewById(R.id.gridView);
        // Waits for at least one bank, so that register's click on position 0 has an item to pick.
        Harness.await(() -> banks.getAdapter() != null && banks.getAdapter().getCount() > 0);
        return accounts;
    }

    /** Picks ABA Bank, enters the account and nickname, and confirms the verification window. */
    private static State.Account register(Backend backend, ActAccounts accounts, State.Customer customer) {
        GridView banks = accounts.findViewById(R.id.gridView);
        // Position 0 is the first bank in the grid. idle(0) then runs the main looper so the
        // selection takes effect before the form is used.
        banks.performItemClick(null, 0, 0);
        Harness.idle(0);
        EditText number = accounts.findViewById(R.id.etActNumber);
        // The first Associate click, with the number still empty, must only raise the
        // required-field error.
        accounts.findViewById(R.id.btnAssociate).performClick();
        assertEquals(accounts.getString(R.string.account_no_required), String.valueOf(number.getError()));
        number.setText("123456789");
        ((EditText) accounts.findViewById(R.id.etActNickName)).setText("Salary");
        accounts.findViewById(R.id.btnAssociate).performClick();
        Harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The spaces around 15 stop a number such as 150 from matching. The late test relies on
        // this fifteen-minute window by moving the deposit sixteen minutes back.
        assertTrue(((TextView) confirm.findViewById(R.id.verifyMsg2)).getText().toString().contains(" 15 "));
        confirm.findViewById(R.id.btnReadyNow).performClick();
        // The amount field exists only after the dialog's Ready now button is pressed, so its
        // presence shows that linking finished.
        Harness.await(() -> accounts.findViewById(R.id.etAmount1) != null);
        assertEquals(1, customer.accounts.size());
        State.Account linked = customer.accounts.get(0);
        assertEquals("123456789", linked.accountNumber);
        assertEquals("Salary", linked.nickName);
        return linked;
    }

    /** The deposit as the customer sees it on the linked account. */
    private static double deposit(State.Customer customer, State.Account account) {
        // Takes the deposit to be the customer's first transaction, and fails if that transaction
        // belongs to another account.
        assertEquals(account.upid, customer.transactions.get(0).upid);
        return customer.transactions.get(0).amount;
    }

    /** A customer who has just registered, with no account linked yet, signed in as ActLogin does. */
    private static State.Customer newCustomer(Backend backend) {
        State.Customer vanna = backend.state.addCustomer("vanna", "Vanna@2024");
        vanna.firstName = "Vanna";
        vanna.lastName = "Chea";
        vanna.kycStatus = "A";
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        String[] body = new String[1];
        app.getLoginService(app).login(vanna.username, vanna.password, (response, code) -> body[0] = response);
        Harness.await(() -> body[0] != null);
        IsLoginSuccess login = new Gson().fromJson(body[0], IsLoginSuccess.class);
        // Puts the tokens and profile fields straight into the session. Unlike Harness.signIn, no
        // account is added to the AccountManager.
        app.getSession().setAccessToken(login.getAccess_token());
        app.getSession().setRefreshToken(login.getRefresh_token());
        app.getSession().setLoginName(vanna.username);
        app.getSession().setLoggedIn(true);
        app.getSession().setSessionState("Active");
        app.getSession().setCustomerId(vanna.customerId);
        app.getSession().setFirstName(vanna.firstName);
        app.getSession().setLastName(vanna.lastName);
        return vanna;
    }
}
