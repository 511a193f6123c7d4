/*
 * Walks the loan-against-fixed-deposit application. openAgreementFor600 signs in with a PIN and
 * goes from home through the hub, loans, products, deposit and term choice, amount entry and
 * repayment plan to the agreement screen. The first test confirms with the PIN, finds the
 * application pending in the list, opens its details and withdraws it. The second turns
 * fingerprint login on with none enrolled and checks that Continue still falls back to the PIN
 * screen. Steps wait with Harness.await for data the screens load from the backend.
 */
package kh.ipay.mobile.ui.bank.m_banking.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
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
        ActLoanAgainstFdAgreement agreement = openAgreementFor600(backend);
        agreement.findViewById(R.id.btnContinue).performClick();
        // answerPin returns the PIN set by openAgreementFor600, 2580.
        Harness.answerPin(agreement, "2580");
        ActErrorPage done = Harness.follow(ActErrorPage.class);
        assertEquals(agreement.getString(R.string.loan_application_success), done.getIntent().getStringExtra("message"));

        // A fresh ActLoan is built directly instead of returning through the success page, then
        // switched to its applications tab.
        ActLoan again = Robolectric.buildActivity(ActLoan.class).setup().get();
        again.findViewById(R.id.btnApplication).performClick();
        Harness.idle(100);
        RecyclerView applications = Harness.findView(again.getWindow().getDecorView(), RecyclerView.class);
        // findViewHolderForAdapterPosition is null until the row is bound, so the wait covers both
        // loading and binding.
        Harness.await(() -> applications.getAdapter().getItemCount() == 1 && applications.findViewHolderForAdapterPosition(0) != null);
        // textIn matches text anywhere in the row, so the check does not depend on which view
        // shows the status or the amount.
        assertTrue(textIn(applications.findViewHolderForAdapterPosition(0).itemView, again.getString(R.string.pending_status)));
        assertTrue(textIn(applications.findViewHolderForAdapterPosition(0).itemView, "USD 600.00"));

        // The application's details come from the server; the customer withdraws it.
        applications.findViewHolderForAdapterPosition(0).itemView.performClick();
        ActLoanAgainstFdLoanApplication view = Harness.follow(ActLoanAgainstFdLoanApplication.class);
        TextView requested = view.findViewById(R.id.tvAmount);
        // The details screen fills its fields from the server after opening, so the amount is
        // awaited before the term is read.
        Harness.await(() -> "USD 600.00".contentEquals(requested.getText()));
        // The term is expected as "3 " with its trailing space, exactly as the screen sets it.
        assertEquals("3 ", ((TextView) view.findViewById(R.id.etTerm)).getText().toString());
        view.findViewById(R.id.btnWithdraw).performClick();
        assertEquals(view.getString(R.string.loan_application_withdraw_success), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        // Another fresh ActLoan reloads the list, so the withdrawn status comes from the backend.
        ActLoan after = Robolectric.buildActivity(ActLoan.class).setup().get();
        after.findViewById(R.id.btnApplication).performClick();
        Harness.idle(100);
        RecyclerView withdrawn = Harness.findView(after.getWindow().getDecorView(), RecyclerView.class);
        Harness.await(() -> withdrawn.findViewHolderForAdapterPosition(0) != null
                && textIn(withdrawn.findViewHolderForAdapterPosition(0).itemView, after.getString(R.string.withdrawn)));
    }

    @Test
    public void withFingerprintOnButNoneEnrolledContinueAsksForThePinAndApplies() throws Exception {
        Backend backend = Harness.startBackend();
        ActLoanAgainstFdAgreement agreement = openAgreementFor600(backend);
        // Fingerprint login is on, PIN confirmation is off, and the phone has no fingerprint enrolled.
        IPayApplication.getInstance().getSession().setFingerprintEnabled(true);
        IPayApplication.getInstance().getSession().setPinAuthEnabled(false);
        agreement.findViewById(R.id.btnContinue).performClick();
        // peek reads the started intent without removing it from Robolectric's queue, so answerPin
        // can still answer it below.
        ShadowActivity.IntentForResult asked = shadowOf(agreement).peekNextStartedActivityForResult();
        assertEquals(ActPin.class.getName(), asked.intent.getComponent().getClassName());
        // 101 is the request code under which the agreement screen waits for the PIN result.
        assertEquals(101, asked.requestCode);
        assertEquals(104, asked.intent.getIntExtra("security_type", 0));
        Harness.answerPin(agreement, "2580");
        ActErrorPage done = Harness.follow(ActErrorPage.class);
        assertEquals(agreement.getString(R.string.loan_application_success), done.getIntent().getStringExtra("message"));
    }

    /** Signs in with PIN 2580 and applies for USD 600 for 3 months against the first deposit, up to the agreement. */
    private static ActLoanAgainstFdAgreement openAgreementFor600(Backend backend) {
        // signInWithPin stores 2580 as the PIN that later confirmations expect.
        IPayApplication app = Harness.signInWithPin(backend, "2580");
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        // The hub refuses features without verified accounts, so the session must report them
        // before the button is pressed.
        Harness.await(() -> app.getSession().hasVerifiedAccounts());
        assertTrue(Harness.clickButton(home, "Mobile banking"));
        assertTrue(Harness.clickButton(Harness.follow(ActMBanking.class), "Loans"));
        ActLoan loans = Harness.follow(ActLoan.class);
        loans.findViewById(R.id.btnApplication).performClick();
        // Lets the tab switch settle before the products button is searched for.
        Harness.idle(100);
        assertTrue(Harness.clickButton(loans, loans.getString(R.string.loan_products)));
        ActLoanProduct products = Harness.follow(ActLoanProduct.class);
        RecyclerView list = Harness.findView(products.getWindow().getDecorView(), RecyclerView.class);
        Harness.await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        // Item 0 leads to the screen where the deposit and term are chosen.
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
        // 950 is above the 900 cap, so the first apply must fail with a field error on the amount.
        amount.setText("950");
        applyNow.findViewById(R.id.btnApplyNow).performClick();
        // At most 90% of the USD 1,000 deposit.
        assertTrue(amount.getError().toString().endsWith("USD 900.00"));
        amount.setText("600");
        applyNow.findViewById(R.id.btnApplyNow).performClick();

        // A valid 600 moves on to the repayment plan.
        ActLoanAgainstFdRepaymentPlan plan = Harness.follow(ActLoanAgainstFdRepaymentPlan.class);
        TextView total = plan.findViewById(R.id.tvTotalMaturityPayment);
        // 600 + 3 months at 7.5% (11.25) + 1% fee (6.00), all at maturity.
        Harness.await(() -> "617.25".contentEquals(total.getText()));
        plan.findViewById(R.id.btnNext).performClick();
        return Harness.follow(ActLoanAgainstFdAgreement.class);
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT searches the view and its descendants for text
     * containing the string, ignoring case.
     */
    private static boolean textIn(View view, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
