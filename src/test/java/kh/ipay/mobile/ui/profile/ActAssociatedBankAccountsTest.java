/*
 * Runs one long scenario on the linked-accounts screen for a signed-in customer with two accounts,
 * the first being the default. Each step picks a list position, opens that row's action sheet with
 * an item click and presses an action. It then checks the message page started and the backend's
 * account records, which the test reads directly. Order matters: the second account becomes the
 * default before it is renamed. Deleting it is then refused because it is now the default, after
 * which the first account can be removed.
 */
package kh.ipay.mobile.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.bank.ActAccountNickNameEdit;
import kh.ipay.mobile.ui.common.ActErrorPage;

/** D2: manage linked accounts: reveal the number, make one the default, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class ActAssociatedBankAccountsTest {

    @Test
    public void theCustomerRevealsDefaultsRenamesAndDeletesAccounts() throws Exception {
        Backend backend = Harness.startBackend();
        State.Customer dara = Harness.signInCustomer(backend);
        State.Account wallet = dara.accounts.get(0), aba = dara.accounts.get(1);
        // The list fills from the backend asynchronously, hence the wait for two rows.
        ActAssociatedBankAccounts screen = Robolectric.buildActivity(ActAssociatedBankAccounts.class,
                new Intent().putExtra("no_cus_accounts", true)).setup().get();
        ListView list = screen.findViewById(R.id.associatedBankActListView);
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The eye shows the full number the server holds.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.ivShowHide).performClick();
        // The full number is fetched per account by upid, and the idle lets the response reach the
        // row.
        Harness.await(() -> backend.getLog().contains("GET /bank-accounts/number/" + aba.upid));
        Harness.idle(200);
        assertEquals("000111222", ((TextView) row.findViewById(R.id.tvAccNo)).getText().toString());

        // ABA becomes the default.
        list.performItemClick(row, 1, 1);
        assertEquals(screen.getString(R.string.make_as_default), ((TextView) screen.findViewById(R.id.tvDefaultVerify)).getText().toString());
        screen.findViewById(R.id.default_verify_account).performClick();
        assertEquals(screen.getString(R.string.set_default_success), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        // Both flags change together, so only one account is the default, and the app's saved upid
        // follows the new default.
        assertTrue(aba.isDefault);
        assertFalse(wallet.isDefault);
        assertEquals(aba.upid, ((IPayApplication) RuntimeEnvironment.getApplication()).getSettings().getUpid());

        // Renamed.
        Harness.await(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        screen.findViewById(R.id.edit_account).performClick();
        ActAccountNickNameEdit edit = Harness.follow(ActAccountNickNameEdit.class);
        ((EditText) edit.findViewById(R.id.etAccountName)).setText("Savings");
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals(edit.getString(R.string.account_name_edit), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        // The edit screen closes after saving, and the new nickname is stored on the backend
        // account.
        assertTrue(edit.isFinishing());
        assertEquals("Savings", aba.nickName);

        // The default can't go; the wallet can.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        screen.findViewById(R.id.delete_account).performClick();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnOk).performClick();
        Intent refused = Harness.awaitStarted(ActErrorPage.class);
        // Deleting the current default is refused with a WARNING page, and both accounts remain.
        assertEquals("WARNING", refused.getStringExtra("type"));
        assertEquals(2, dara.accounts.size());
        // The sheet is cancelled so the next item click opens it afresh for position 0.
        screen.findViewById(R.id.btomSheetCancel).performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen.findViewById(R.id.delete_account).performClick();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnOk).performClick();
        // This message is compared as literal text, not as a string resource.
        assertEquals("Bank account deleted successfully", Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        assertEquals(1, dara.accounts.size());
        Harness.await(() -> list.getAdapter().getCount() == 1);
    }
}
