package kh.ipay.mobile.ui.fixed_deposit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.settings.ActPin;

/** D7: view a fixed deposit, close it early or change its maturity condition. */
@RunWith(RobolectricTestRunner.class)
public class ActFixedDepositListTest {

    @Test
    public void closingADepositEarlyShowsThePayoutAndPaysItBack() throws Exception {
        Backend backend = Harness.startBackend();
        signIn(backend);
        ActFixedDepositDetails details = openDeposit();
        details.findViewById(R.id.btnCloseFD).performClick();
        ActFdCloseConfirm confirm = Harness.follow(ActFdCloseConfirm.class);
        TextView total = confirm.findViewById(R.id.tvTotAmtReceived);
        Harness.await(() -> total.getText().toString().startsWith("USD"));
        // USD 1,000 at 5.50% for 92 days, earning the 0.25% savings rate instead, net of 6% tax.
        assertEquals("USD 13.03", ((TextView) confirm.findViewById(R.id.tvIntCredited)).getText().toString());
        assertEquals("USD 1,000.59", total.getText().toString());
        assertEquals("000111222", ((TextView) confirm.findViewById(R.id.tvCreditAccNo)).getText().toString());

        confirm.findViewById(R.id.btnConfirm).performClick();
        enterPin(confirm, "2580");
        ActErrorPage done = Harness.follow(ActErrorPage.class);
        assertEquals(confirm.getString(R.string.success), done.getIntent().getStringExtra("title"));
        assertEquals(2200.59, backend.state.customers.get(State.TEST_USER).accounts.get(1).balance, 0.001);
    }

    @Test
    public void changingTheMaturityConditionLeavesItPendingUntilMaturity() throws Exception {
        Backend backend = Harness.startBackend();
        signIn(backend);
        ActFixedDepositDetails details = openDeposit();
        details.findViewById(R.id.btnChangeFdCondition).performClick();
        ActChangeFdCondition change = Harness.follow(ActChangeFdCondition.class);
        assertTrue(((RadioButton) change.findViewById(R.id.rbNone)).isChecked());
        ((RadioButton) change.findViewById(R.id.rbRolloverP)).setChecked(true);
        ((RadioButton) change.findViewById(R.id.rbMonthly)).setChecked(true);
        change.findViewById(R.id.btnProceed).performClick();
        enterPin(change, "2580");
        Harness.await(change::isFinishing);

        ActFixedDepositList list = Robolectric.buildActivity(ActFixedDepositList.class).setup().get();
        ListView deposits = list.findViewById(R.id.lvFixedDeposit);
        Harness.await(() -> deposits.getAdapter() != null && deposits.getCount() == 1);
        deposits.getAdapter().getView(0, null, deposits).performClick();
        ActFixedDepositDetails again = Harness.follow(ActFixedDepositDetails.class);
        assertEquals(View.GONE, again.findViewById(R.id.btnChangeFdCondition).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.lytMaturityInfo).getVisibility());
    }

    /** Home, mobile banking, fixed deposits, then the customer's one deposit. */
    private static ActFixedDepositDetails openDeposit() {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.await(() -> app.getSession().hasVerifiedAccounts());
        assertTrue(clickButton(home.getWindow().getDecorView(), "Mobile banking"));
        ActMBanking banking = Harness.follow(ActMBanking.class);
        assertTrue(clickButton(banking.getWindow().getDecorView(), "Fixed deposits"));
        ActFixedDepositList list = Harness.follow(ActFixedDepositList.class);
        ListView deposits = list.findViewById(R.id.lvFixedDeposit);
        Harness.await(() -> deposits.getAdapter() != null && deposits.getCount() == 1);
        View row = deposits.getAdapter().getView(0, null, deposits);
        assertEquals("USD 1,000.00", ((TextView) row.findViewById(R.id.txtAmount)).getText().toString());
        row.performClick();
        return Harness.follow(ActFixedDepositDetails.class);
    }

    /** Answers the PIN screen the app asked for and hands its result back. */
    private static void enterPin(Activity caller, String pin) {
        Intent[] asked = new Intent[1];
        Harness.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
            if (next != null && ActPin.class.getName().equals(next.intent.getComponent().getClassName())) {
                asked[0] = next.intent;
            }
            return asked[0] != null;
        });
        ActPin screen = Robolectric.buildActivity(ActPin.class, asked[0]).setup().get();
        int[] keys = {R.id.button_security_0, R.id.button_security_1, R.id.button_security_2, R.id.button_security_3,
                R.id.button_security_4, R.id.button_security_5, R.id.button_security_6, R.id.button_security_7,
                R.id.button_security_8, R.id.button_security_9};
        for (char digit : pin.toCharArray()) {
            screen.findViewById(keys[digit - '0']).performClick();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(caller).receiveResult(asked[0], Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    private static boolean clickButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Signs the seeded customer in and puts the tokens in place as ActLogin does. */
    private static IPayApplication signIn(Backend backend) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        String[] body = new String[1];
        app.getLoginService(app).login(State.TEST_USER, State.TEST_PASSWORD, (response, code) -> body[0] = response);
        Harness.await(() -> body[0] != null);
        IsLoginSuccess login = new Gson().fromJson(body[0], IsLoginSuccess.class);
        android.accounts.Account account = new android.accounts.Account(State.TEST_USER, "kh.loits");
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, "kh.loits.ipay", login.getAccess_token());
        accounts.setUserData(account, "refresh_token", login.getRefresh_token());
        app.getSession().setAccessToken(login.getAccess_token());
        app.getSession().setRefreshToken(login.getRefresh_token());
        app.getSession().setLoginName(State.TEST_USER);
        app.getSession().setLoggedIn(true);
        app.getSession().setSessionState("Active");
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        app.getSession().setCustomerId(dara.customerId);
        app.getSession().setFirstName(dara.firstName);
        app.getSession().setLastName(dara.lastName);
        // The customer set a PIN for transactions earlier.
        app.getSession().setPin("2580");
        app.getSession().markPinCreated();
        return app;
    }
}
