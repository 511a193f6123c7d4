/*
 * Covers ATM card management from the hub. The list shows two cards; the first, active card is
 * suspended through the reason form and a PIN check, and the second, not yet activated, is
 * activated after a PIN check. Each confirmation goes through ActPin and then a result page, and
 * the test hands results back with receiveResult to return to the earlier screen. A created PIN
 * must be stored before the flow starts, and cardsShown() re-reads the list each time the app
 * returns to it.
 */
package kh.ipay.mobile.ui.bank.m_banking.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import android.app.Activity;

import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.settings.ActPin;

/** D5: list the ATM cards, open one and suspend it with a reason after the PIN check. */
@RunWith(RobolectricTestRunner.class)
public class ActCardManagementTest {

    @Test
    public void theCustomerSuspendsAnActiveCard() throws Exception {
        Harness.signInCustomer(Harness.startBackend());
        // The customer set a PIN earlier (A11), which confirms card changes.
        ((IPayApplication) RuntimeEnvironment.getApplication()).getSettings().setPin("2468");
        ((IPayApplication) RuntimeEnvironment.getApplication()).getSettings().markPinCreated();
        ActMBanking hub = Harness.openMBankingHub();
        assertTrue(Harness.clickButton(hub, "Cards"));
        ActCardManagement cards = Harness.follow(ActCardManagement.class);
        RecyclerView list = cards.findViewById(R.id.rvCards);
        // Waiting for both cards keeps the layout below from seeing a partial list.
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Layout gives the RecyclerView its child views; without it, getChildAt(0) is null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        // In a row, child 0 is the masked card number and child 2 is the status text.
        assertEquals("4218 **** **** 5678", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals(cards.getString(R.string.active), ((TextView) first.getChildAt(2)).getText().toString());
        first.performClick();

        ActCardDetails details = Harness.follow(ActCardDetails.class);
        // For an active card, the action button offers suspension.
        assertEquals(details.getString(R.string.suspend_this_card), ((TextView) details.findViewById(R.id.tvBtn)).getText().toString());
        details.findViewById(R.id.btnActivateDeactivate).performClick();
        ActSuspendCard suspend = Harness.follow(ActSuspendCard.class);
        Spinner reasons = suspend.findViewById(R.id.spnReason);
        Harness.await(() -> reasons.getAdapter() != null);
        // Submitting with no reason chosen must be refused through the error page.
        suspend.findViewById(R.id.btnSubmit).performClick();
        assertEquals(suspend.getString(R.string.please_set_a_reason), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));

        // Position 4 of the reasons list is Other, the choice that asks for free text.
        reasons.setSelection(4);
        assertEquals("Other", reasons.getSelectedItem().toString());
        EditText description = suspend.findViewById(R.id.tvReason);
        // The description field appears only after Other is selected, so the wait lets that
        // visibility change apply.
        Harness.await(description::isShown);
        suspend.findViewById(R.id.btnSubmit).performClick();
        // An empty description is reported as an inline field error, not on a separate page.
        assertEquals(suspend.getString(R.string.please_enter_description), String.valueOf(description.getError()));
        description.setText("Left in a taxi");
        suspend.findViewById(R.id.btnSubmit).performClick();
        Intent pin = Harness.awaitStarted(ActPin.class);
        // 104 is the security type the card screens pass to the PIN screen; the loan agreement
        // passes the same value.
        assertEquals(104, pin.getIntExtra("security_type", 0));
        // The PIN screen (A11) accepts the customer's PIN and hands back OK.
        shadowOf(suspend).receiveResult(pin, Activity.RESULT_OK, null);
        Intent done = Harness.awaitStarted(ActErrorPage.class);
        assertEquals("SUCCESS", done.getStringExtra("type"));

        // Back on the list the card shows suspended.
        shadowOf(suspend).receiveResult(done, Activity.RESULT_OK, null);
        RecyclerView updated = cardsShown();
        // The first card's status child now reads suspended.
        assertEquals(updated.getContext().getString(R.string.suspended), ((TextView) ((ViewGroup) updated.getChildAt(0)).getChildAt(2)).getText().toString());

        // The card not yet activated is activated after the PIN check and then shows active.
        updated.getChildAt(1).performClick();
        ActCardDetails second = Harness.follow(ActCardDetails.class);
        // For that card, the action button offers activation instead of suspension.
        assertEquals(second.getString(R.string.activate_this_card), ((TextView) second.findViewById(R.id.tvBtn)).getText().toString());
        second.findViewById(R.id.btnActivateDeactivate).performClick();
        // Activation goes straight from the details screen to the PIN check, with no reason form.
        shadowOf(second).receiveResult(Harness.awaitStarted(ActPin.class), Activity.RESULT_OK, null);
        Intent activated = Harness.awaitStarted(ActErrorPage.class);
        assertEquals("SUCCESS", activated.getStringExtra("type"));
        shadowOf(second).receiveResult(activated, Activity.RESULT_OK, null);
        RecyclerView active = cardsShown();
        // The second card's status child now reads active.
        assertEquals(active.getContext().getString(R.string.active), ((TextView) ((ViewGroup) active.getChildAt(1)).getChildAt(2)).getText().toString());
    }

    /**
     * Suspends the same card twice: the first submit succeeds, and the second, on the
     * now-suspended card, comes back as an error.
     */
    @Test
    public void aSecondSuspensionOfTheSameCardIsRefused() throws Exception {
        Harness.signInCustomer(Harness.startBackend());
        ((IPayApplication) RuntimeEnvironment.getApplication()).getSettings().setPin("2468");
        ((IPayApplication) RuntimeEnvironment.getApplication()).getSettings().markPinCreated();
        assertTrue(Harness.clickButton(Harness.openMBankingHub(), "Cards"));
        cardsShown().getChildAt(0).performClick();
        Harness.follow(ActCardDetails.class).findViewById(R.id.btnActivateDeactivate).performClick();
        ActSuspendCard suspend = Harness.follow(ActSuspendCard.class);
        Spinner reasons = suspend.findViewById(R.id.spnReason);
        Harness.await(() -> reasons.getAdapter() != null);
        // Position 1 is not Other, so no description is needed before submitting.
        reasons.setSelection(1);
        // The card is suspended; the customer submits again and the bank refuses.
        for (String type : new String[]{"SUCCESS", "ERROR"}) {
            suspend.findViewById(R.id.btnSubmit).performClick();
            shadowOf(suspend).receiveResult(Harness.awaitStarted(ActPin.class), Activity.RESULT_OK, null);
            assertEquals(type, Harness.awaitStarted(ActErrorPage.class).getStringExtra("type"));
        }
    }

    /** The card list the app goes back to, with both cards laid out. */
    private static RecyclerView cardsShown() {
        // follow picks up the card screen the app has returned to; its list is then awaited and
        // laid out.
        RecyclerView cards = Harness.follow(ActCardManagement.class).findViewById(R.id.rvCards);
        // Both cards must be loaded before layout, or getChildAt(1) may be missing.
        Harness.await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 2);
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 1920);
        return cards;
    }
}
