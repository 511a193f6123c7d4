package kh.ipay.mobile.ui.bank.m_banking.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

/** D9: apply for a loan against a fixed deposit. */
@RunWith(RobolectricTestRunner.class)
public class ActLoanAgainstFdAgreementTest {

    @Test
    public void applyingPledgesTheDepositAndListsThePendingApplication() throws Exception {
        Backend backend = Harness.startBackend();
        IPayApplication app = signIn(backend);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.await(() -> app.getSession().hasVerifiedAccounts());
        assertTrue(clickButton(home.getWindow().getDecorView(), "Mobile banking"));
        assertTrue(clickButton(Harness.follow(ActMBanking.class).getWindow().getDecorView(), "Loans"));
        ActLoan loans = Harness.follow(ActLoan.class);
        loans.findViewById(R.id.btnApplication).performClick();
        Harness.idle(100);
        assertTrue(clickButton(loans.getWindow().getDecorView(), loans.getString(R.string.loan_products)));
        ActLoanProduct products = Harness.follow(ActLoanProduct.class);
        RecyclerView list = findRecycler(products.getWindow().getDecorView());
        Harness.await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        ActSelectFdForLoan select = Harness.follow(ActSelectFdForLoan.class);
        Spinner terms = select.findViewById(R.id.spnTerms);
        Harness.await(() -> terms.getAdapter() != null);
        terms.setSelection(2);   // 3 months
        Harness.idle(100);
        select.findViewById(R.id.btnApplyNow).performClick();
        ActLoanAgainstFdApplyNow applyNow = Harness.follow(ActLoanAgainstFdApplyNow.class);
        TextView rate = applyNow.findViewById(R.id.etRate);
        // The deposit's 5.50% plus the 2.00% margin.
        Harness.await(() -> "7.5%".contentEquals(rate.getText()));
        EditText amount = applyNow.findViewById(R.id.etAmount);
        amount.setText("950");
        applyNow.findViewById(R.id.btnApplyNow).performClick();
        // At most 90% of the USD 1,000 deposit.
        assertTrue(amount.getError().toString().endsWith("USD 900.00"));
        amount.setText("600");
        applyNow.findViewById(R.id.btnApplyNow).performClick();

        ActLoanAgainstFdRepaymentPlan plan = Harness.follow(ActLoanAgainstFdRepaymentPlan.class);
        TextView total = plan.findViewById(R.id.tvTotalMaturityPayment);
        // 600 + 3 months at 7.5% (11.25) + 1% fee (6.00), all at maturity.
        Harness.await(() -> "617.25".contentEquals(total.getText()));
        plan.findViewById(R.id.btnNext).performClick();
        ActLoanAgainstFdAgreement agreement = Harness.follow(ActLoanAgainstFdAgreement.class);
        agreement.findViewById(R.id.btnContinue).performClick();
        enterPin(agreement, "2580");
        ActErrorPage done = Harness.follow(ActErrorPage.class);
        assertEquals(agreement.getString(R.string.loan_application_success), done.getIntent().getStringExtra("message"));

        ActLoan again = Robolectric.buildActivity(ActLoan.class).setup().get();
        again.findViewById(R.id.btnApplication).performClick();
        Harness.idle(100);
        RecyclerView applications = findRecycler(again.getWindow().getDecorView());
        Harness.await(() -> applications.getAdapter().getItemCount() == 1 && applications.findViewHolderForAdapterPosition(0) != null);
        assertTrue(textIn(applications.findViewHolderForAdapterPosition(0).itemView, again.getString(R.string.pending_status)));
        assertTrue(textIn(applications.findViewHolderForAdapterPosition(0).itemView, "USD 600.00"));
    }

    private static boolean textIn(View view, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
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
