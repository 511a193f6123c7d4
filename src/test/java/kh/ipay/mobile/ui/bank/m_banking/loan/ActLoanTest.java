package kh.ipay.mobile.ui.bank.m_banking.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;

/** D8: view a loan, its repayment schedule, and go to pay the instalment due. */
@RunWith(RobolectricTestRunner.class)
public class ActLoanTest {

    @Test
    public void aLoanShowsItsBalanceAndItsDueInstalmentGoesToThePaymentScreen() throws Exception {
        Backend backend = Harness.startBackend();
        IPayApplication app = signIn(backend);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        Harness.await(() -> app.getSession().hasVerifiedAccounts());
        assertTrue(clickButton(home.getWindow().getDecorView(), "Mobile banking"));
        ActMBanking banking = Harness.follow(ActMBanking.class);
        assertTrue(clickButton(banking.getWindow().getDecorView(), "Loans"));
        ActLoan loans = Harness.follow(ActLoan.class);
        RecyclerView list = findRecycler(loans.getWindow().getDecorView());
        Harness.await(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        ActLoanProductDetail detail = Harness.follow(ActLoanProductDetail.class);
        TextView balance = detail.findViewById(R.id.tvBalance);
        Harness.await(() -> balance.getText().toString().startsWith("USD"));
        // USD 2,400 over 12 months at 9%: 3 instalments of 200 repaid, the 4th is 200 + 13.50 interest.
        assertEquals("USD 1,800.00", balance.getText().toString());
        assertEquals("USD 213.50", ((TextView) detail.findViewById(R.id.tvMonthlyPayment)).getText().toString());
        assertEquals("9", ((TextView) detail.findViewById(R.id.tvLoanRemainingTerm)).getText().toString());

        detail.findViewById(R.id.btnRepaymentSchedule).performClick();
        ActRepaymentSchedule schedule = Harness.follow(ActRepaymentSchedule.class);
        Harness.await(() -> schedule.repaymentSchedules.size() == 12);
        assertEquals("213.50", schedule.repaymentSchedules.get(3).getTotalPayment());
        schedule.findViewById(R.id.btnPayNow).performClick();
        Intent payment = Harness.follow(ActPayment.class).getIntent();
        assertEquals("Loan_against_FD_repayment", payment.getStringExtra("payee_type"));
        assertEquals("213.50", payment.getStringExtra("amount"));
        assertEquals("LN0012345", payment.getStringExtra("loan_no"));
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
