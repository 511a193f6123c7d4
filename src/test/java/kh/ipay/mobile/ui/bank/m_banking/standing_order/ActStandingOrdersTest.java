/*
 * Runs the standing-order screen end to end against the test backend. The test opens the screen
 * from the mobile-banking hub, edits the seeded order on the second account, adds a weekly order
 * paid from the first account, deletes the seeded order, and checks what each account then lists.
 * Orders load separately for whichever account the spinner selects, and the list is GONE when that
 * account has none, so every step waits on the spinner, the list or the adapter before it asserts.
 * Form inputs are reached by position through collect, and dates are set through pickDate. Server
 * calls are checked against the backend's request log.
 */
package kh.ipay.mobile.ui.bank.m_banking.standing_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;

/** D10: list an account's standing orders, add one, and delete one. */
@RunWith(RobolectricTestRunner.class)
public class ActStandingOrdersTest {

    @Test
    public void theCustomerAddsAndDeletesStandingOrders() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = Harness.signInCustomer(backend);
        // Index 1 is the account that holds the seeded order; index 0 is the wallet, used later as
        // the payer of the new order.
        State.Account aba = dara.accounts.get(1);
        ActMBanking hub = Harness.openMBankingHub();
        assertTrue(Harness.clickButton(hub, "Standing orders"));
        ActStandingOrders orders = Harness.follow(ActStandingOrders.class);
        Spinner from = orders.findViewById(R.id.spnFromAccounts);
        ListView list = orders.findViewById(R.id.lvStandingOrder);
        // The wallet, picked first, has none; its answer must be in before the next account's.
        Harness.await(() -> from.getAdapter() != null && from.getAdapter().getCount() == 2 && list.getVisibility() == View.GONE);

        // The ABA account pays ACLEDA 50.00 a month.
        from.setSelection(1, false);
        // A count of exactly 1 shows that the reply has arrived and that only the seeded order is
        // listed.
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Passing a null convertView makes the adapter build a fresh row, so its texts reflect the
        // data at this moment and not a recycled view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("USD 50.00", ((TextView) row.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(orders.getString(R.string.monthly), ((TextView) row.findViewById(R.id.tvFrequency)).getText().toString());

        // It is edited to pay 75.00; the list shows the new amount once reloaded.
        row.performClick();
        // The row click selects the order first; the edit action works on that selection.
        orders.findViewById(R.id.edit_so).performClick();
        ActNewStandingOrder edit = Harness.follow(ActNewStandingOrder.class);
        List<View> editFields = new ArrayList<>();
        collect(edit.findViewById(android.R.id.content), editFields);
        // The positions follow collect's screen order: 0 payer, 1 bank, 2 account number, 3
        // amount, 4 frequency, 5 and 6 the start and end dates, 7 the submit button.
        Spinner editPayer = (Spinner) editFields.get(0), editBank = (Spinner) editFields.get(1);
        // The spinners have no adapter until their lists arrive, so selecting any earlier would
        // have nothing to select.
        Harness.await(() -> editPayer.getAdapter() != null && editBank.getAdapter() != null);
        editBank.setSelection(1);
        ((EditText) editFields.get(3)).setText("75");
        editFields.get(7).performClick();
        // The test waits for the form to finish before it reads the request log, so the PUT has
        // been sent.
        Harness.await(edit::isFinishing);
        assertTrue(backend.getLog().contains("PUT /customers/" + State.TEST_USER + "/standing-orders/SO7001"));
        // Selecting the wallet and then the second account again forces a reload. The GONE wait
        // confirms that the wallet's empty reply came in first, so the one-row list that follows
        // is the fresh reply.
        from.setSelection(0, false);
        Harness.await(() -> list.getVisibility() == View.GONE);
        from.setSelection(1, false);
        Harness.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        assertEquals("USD 75.00", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvAmount)).getText().toString());
        // The row is fetched again so that the later delete acts on the updated order.
        row = list.getAdapter().getView(0, null, list);

        // A new weekly order from the wallet to an ABA account.
        orders.findViewById(R.id.btnAddSO).performClick();
        ActNewStandingOrder form = Harness.follow(ActNewStandingOrder.class);
        List<View> fields = new ArrayList<>();
        collect(form.findViewById(android.R.id.content), fields);
        Spinner payer = (Spinner) fields.get(0), bank = (Spinner) fields.get(1), frequency = (Spinner) fields.get(4);
        Harness.await(() -> payer.getAdapter() != null && bank.getAdapter() != null);
        assertEquals(2, bank.getAdapter().getCount());
        ((EditText) fields.get(2)).setText("987654321");
        ((EditText) fields.get(3)).setText("25");
        // Index 1 is the frequency that the list later shows as weekly.
        frequency.setSelection(1);
        // DatePickerDialog months are zero-based, so 0 is the first month and 5 the sixth; the end
        // date asserted at the end of the test follows from the second call.
        pickDate((TextView) fields.get(5), 2027, 0, 4);
        pickDate((TextView) fields.get(6), 2027, 5, 28);
        fields.get(7).performClick();
        Harness.await(form::isFinishing);
        State.Account wallet = dara.accounts.get(0);
        assertTrue(backend.getLog().contains("POST /customers/" + State.TEST_USER + "/standing-orders"));

        // The seeded order is deleted.
        row.performClick();
        orders.findViewById(R.id.delete_so).performClick();
        // The delete must be confirmed in a dialog before it is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The success text reaches the result screen as its "message" extra.
        assertEquals(orders.getString(R.string.success_so_deleted), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        // With the seeded order gone, the second account has no orders, so the list hides.
        Harness.await(() -> list.getVisibility() == View.GONE);

        // The wallet now has the new order.
        from.setSelection(0, false);
        Harness.await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
        View added = list.getAdapter().getView(0, null, list);
        // The new order's source account shows the wallet's number, which confirms that payer
        // index 0 was the wallet.
        assertEquals(wallet.accountNumber, ((TextView) added.findViewById(R.id.tvFromAccNo)).getText().toString());
        assertEquals("USD 25.00", ((TextView) added.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals(orders.getString(R.string.weekly), ((TextView) added.findViewById(R.id.tvFrequency)).getText().toString());
        assertEquals("2027-06-28", ((TextView) added.findViewById(R.id.tvEndDate)).getText().toString());
    }

    /** The form's inputs in screen order: spinners, text fields, date fields and the button. */
    private static void collect(View view, List<View> fields) {
        // A clickable TextView counts as an input because the date fields open a picker when
        // tapped; plain labels are not clickable and are skipped.
        if (view instanceof Spinner || view instanceof EditText || view instanceof Button
                || (view instanceof TextView && ((TextView) view).isClickable())) {
            fields.add(view);
        }
        // The walk is depth-first and pre-order, so the list follows the layout order. Spinner is
        // an AdapterView and so a ViewGroup, but its item views are not walked, so each spinner
        // adds one entry only.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof Spinner) && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    /**
     * Opens the field's picker by clicking it, sets the date, and presses the positive button. It
     * then calls Harness.idle(0) so the next step sees the date the dialog set.
     */
    private static void pickDate(TextView field, int year, int month, int day) {
        field.performClick();
        // The cast relies on the picker being the dialog most recently shown, which the click just
        // before it opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle(0);
    }
}
