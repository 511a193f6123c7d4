/*
 * Follows a signed-in customer from home through the hub to the single loan. The test checks the
 * loan's balance, instalment and remaining term, opens its 12-row repayment schedule and pays the
 * due instalment with the PIN. The payment screen gets the loan's details as intent extras, and
 * the final check reads the debited account straight from backend state.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentSuccessPopUp;

/** D8: view a loan, its repayment schedule, and pay the instalment due from the wallet. */
@RunWith(RobolectricTestRunner.class)
public class ActLoanTest {

    @Test
    public void aLoanShowsItsBalanceAndItsDueInstalmentIsPaid() throws Exception {
        Backend backend = Harness.startBackend();
        IPayApplication app = Harness.signInWithPin(backend, "2580");
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        // Mobile banking needs verified accounts, so the session must have loaded them first.
        Harness.await(() -> app.getSession().hasVerifiedAccounts());
        assertTrue(Harness.clickButton(home, "Mobile banking"));
        ActMBanking banking = Harness.follow(ActMBanking.class);
        assertTrue(Harness.clickButton(banking, "Loans"));
        ActLoan loans = Harness.follow(ActLoan.class);
        RecyclerView list = Harness.findView(loans.getWindow().getDecorView(), RecyclerView.class);
        // The single loan row must be bound before it can be clicked.
        Harness.await(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        ActLoanProductDetail detail = Harness.follow(ActLoanProductDetail.class);
        TextView balance = detail.findViewById(R.id.tvBalance);
        // The details arrive asynchronously; the USD prefix marks that they have been shown.
        Harness.await(() -> balance.getText().toString().startsWith("USD"));
        // USD 2,400 over 12 months at 9%: 3 instalments of 200 repaid, the 4th is 200 + 13.50 interest.
        assertEquals("USD 1,800.00", balance.getText().toString());
        // 13.50 is one month at 9% on the remaining 1,800: 1,800 × 0.09 ÷ 12.
        assertEquals("USD 213.50", ((TextView) detail.findViewById(R.id.tvMonthlyPayment)).getText().toString());
        // 12 months minus the 3 repaid leaves 9.
        assertEquals("9", ((TextView) detail.findViewById(R.id.tvLoanRemainingTerm)).getText().toString());

        detail.findViewById(R.id.btnRepaymentSchedule).performClick();
        ActRepaymentSchedule schedule = Harness.follow(ActRepaymentSchedule.class);
        // Reads the activity's repaymentSchedules field directly and waits until all 12 monthly
        // rows have been loaded.
        Harness.await(() -> schedule.repaymentSchedules.size() == 12);
        // Index 3 is the 4th instalment, the one now due.
        assertEquals("213.50", schedule.repaymentSchedules.get(3).getTotalPayment());
        schedule.findViewById(R.id.btnPayNow).performClick();
        ActPayment pay = Harness.follow(ActPayment.class);
        Intent payment = pay.getIntent();
        // The payee type, amount and loan number in the intent tell the payment screen what it is
        // paying.
        assertEquals("Loan_against_FD_repayment", payment.getStringExtra("payee_type"));
        assertEquals("213.50", payment.getStringExtra("amount"));
        assertEquals("LN0012345", payment.getStringExtra("loan_no"));
        Harness.payWithPin(pay, "2580");
        Harness.follow(ActPaymentSuccessPopUp.class);
        // Account 0 is debited by 213.50, so 286.50 means it held 500.00 before the payment; the
        // 0.001 delta absorbs double rounding.
        assertEquals(286.50, backend.state.customers.get(State.TEST_USER).accounts.get(0).balance, 0.001);
    }
}
