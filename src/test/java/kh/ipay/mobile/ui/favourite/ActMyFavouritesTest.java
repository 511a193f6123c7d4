/*
 * Exercises the favourites list reached from the home screen's last tab, on a fixed 360 by 640 dp
 * screen. The first test adds a bank-transfer favourite and checks that tapping it opens a
 * prefilled, masked payment that completes. It then renames and deletes the favourite, pausing and
 * resuming the list in between. The second test saves nine favourites through FavouriteApi and
 * checks that the list shows up to the eighth while the ninth appears only under Show All. The
 * openFavourites and item helpers wait for the screen and its tiles to be laid out before
 * returning them.
 */
package kh.ipay.mobile.ui.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import api.FavouriteApi;
import app.merchant.MerchantType;
import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.favourite.FundtransferFavRequest;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentSuccessPopUp;

/**
 * Favourites (C15), from the home screen's "My favourites": add a transfer beneficiary, pay it
 * from the list, rename it and remove it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActMyFavouritesTest {

    @Test
    public void addPayRenameAndRemoveATransferFavourite() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = Harness.openHomeWithAccounts(backend);

        ActivityController<ActMyFavourites> list = openFavourites(home);
        // A fresh backend has no favourites, so the empty view must be showing before the first
        // add.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.empty).getVisibility());
        list.get().findViewById(R.id.btnAddFav).performClick();
        list.get().findViewById(R.id.btnSendMoney).performClick();

        // A beneficiary at ACLEDA: the bank names the account holder once the number is entered.
        ActFavourite add = Harness.follow(ActFavourite.class);
        Spinner banks = add.findViewById(R.id.spnBenefBank);
        // The test waits for more than one bank entry so that index 1 exists, and the later
        // payment intent expects bank id 2 for this choice.
        Harness.await(() -> banks.getCount() > 1);
        banks.setSelection(1);
        Harness.idle(50);
        EditText account = add.findViewById(R.id.etBenefAcNo);
        // Focus goes into the account field and then away to the nickname, and the test then waits
        // for the holder's name field to be filled.
        account.requestFocus();
        account.setText("000123456789");
        add.findViewById(R.id.etNickname).requestFocus();
        EditText name = add.findViewById(R.id.etBenefName);
        Harness.await(() -> name.getText().length() > 0);
        assertEquals("Sophea Chan", name.getText().toString());
        ((EditText) add.findViewById(R.id.etNickname)).setText("Sophea rent");
        add.findViewById(R.id.btnPay).performClick();
        // The add screen must finish itself once the favourite is saved.
        Harness.await(add::isFinishing);

        // The list shows it under "Send money"; tapping it opens the payment screen filled in.
        list = openFavourites(home);
        // The list is opened again so that it loads the newly added favourite.
        ActMyFavourites favourites = list.get();
        assertNotNull(Harness.findText(favourites.getWindow().getDecorView(), favourites.getString(R.string.send_money)));
        // The tile is the parent of the nickname text, and tapping its logo opens the payment.
        item(favourites, "Sophea rent").findViewById(R.id.merchant_logo).performClick();
        Intent payment = Harness.awaitStarted(ActPayment.class);
        assertEquals("Sophea Chan", payment.getStringExtra("name"));
        assertEquals("000123456789", payment.getStringExtra("unCensoredBeneficiaryAccountNo"));
        // The intent carries the full account number and bank id 2, while the payment screen must
        // show only the masked number.
        assertEquals(2, payment.getIntExtra("benefBankId", 0));
        ActPayment pay = Robolectric.buildActivity(ActPayment.class, payment).setup().get();
        assertEquals("Sophea Chan", ((EditText) pay.findViewById(R.id.etBenefName)).getText().toString());
        // Three digits are kept at each end, so 000123456789 shows as 000, then six stars, then
        // 789.
        assertEquals("000******789", ((EditText) pay.findViewById(R.id.etBenefAcNo)).getText().toString());
        // Paid as shown (masked), the saved favourite names the account.
        pay.findViewById(R.id.btnCurUsd).performClick();
        // After USD is chosen, the test waits for the per-transaction maximum to read in USD
        // before entering the amount.
        Harness.await(() -> Harness.textOf(pay, R.id.per_max_amount).startsWith("USD"));
        ((EditText) pay.findViewById(R.id.etAmount)).setText("5.00");
        Harness.payWithPin(pay, "1234");
        Harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Harness.follow(ActPaymentSuccessPopUp.class);
        // After the 5.00 payment, the account at index 1 of that backend customer must hold
        // 305.00, within 0.001.
        assertEquals(305.00, backend.state.customers.get("sophea").accounts.get(1).balance, 0.001);

        // Rename it.
        favourites.findViewById(R.id.tvEdit).performClick();
        // In edit mode, a tile's edit control opens ActFavourite with the saved nickname already
        // filled in.
        item(favourites, "Sophea rent").findViewById(R.id.edit).performClick();
        ActFavourite edit = Harness.follow(ActFavourite.class);
        EditText nickname = edit.findViewById(R.id.etNickname);
        assertEquals("Sophea rent", nickname.getText().toString());
        nickname.setText("Sophea ACLEDA");
        edit.findViewById(R.id.btnPay).performClick();
        Harness.await(edit::isFinishing);
        // The list is paused and resumed so that it shows the renamed tile, and item then waits
        // for the new nickname to appear.
        list.pause().resume();
        item(favourites, "Sophea ACLEDA");

        // Remove it: after the confirmation the list is empty again.
        favourites.findViewById(R.id.tvDelete).performClick();
        // In delete mode, the same edit control raises a confirmation dialog instead of opening
        // the edit screen.
        item(favourites, "Sophea ACLEDA").findViewById(R.id.edit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnOk).performClick();
        ActErrorPage done = Harness.follow(ActErrorPage.class);
        assertNotNull(Harness.findText(done.getWindow().getDecorView(), done.getString(R.string.fav_delete_success)));
        list.pause().resume();
        Harness.await(() -> favourites.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        // The removal must reach the backend as a DELETE of fund-transfer favourite 1.
        assertTrue(backend.getLog().contains("DELETE /favourites/fund_transfer/1"));
    }

    @Test
    public void moreThanEightFavouritesShowEightAndTheRestUnderShowAll() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = Harness.openHomeWithAccounts(backend);
        // A one-element array lets the response lambdas count replies, since a lambda cannot
        // assign a captured local variable.
        int[] saved = new int[1];
        for (int i = 1; i <= 9; i++) {
            FundtransferFavRequest payee = new FundtransferFavRequest();
            payee.setPayeeBankId(1);
            // Appending i gives account numbers 100000001 to 100000009, which keeps each payee
            // distinct.
            payee.setPayeeAccountNo("10000000" + i);
            payee.setBeneficiaryName("Payee " + i);
            payee.setNickname("Payee " + i);
            new FavouriteApi().addFavourite(home, MerchantType.Fund_transfer, payee, response -> saved[0]++);
        }
        // The nine saves are sent without waiting between them, so the test waits until all nine
        // callbacks have counted.
        Harness.await(() -> saved[0] == 9);

        ActMyFavourites favourites = openFavourites(home).get();
        item(favourites, "Payee 8");
        // Payee 8 being present and Payee 9 absent shows that the list is cut after the eighth
        // tile.
        assertNull(Harness.findText(favourites.getWindow().getDecorView(), "Payee 9"));
        Harness.findText(favourites.getWindow().getDecorView(), "Show All").performClick();
        ActShowAllFavourites all = Harness.follow(ActShowAllFavourites.class);
        item(all, "Payee 9");
    }

    /** "My favourites" on the home screen's last tab. */
    private static ActivityController<ActMyFavourites> openFavourites(ActHomeTabs home) {
        // Index 4 is the home pager's last tab, and the short idle lets it lay out before the row
        // is looked up.
        home.viewPager.setCurrentItem(4);
        Harness.idle(50);
        TextView row = Harness.findText(home.getWindow().getDecorView(), home.getString(R.string.my_favourites));
        row.performClick();
        Intent intent = Harness.awaitStarted(ActMyFavourites.class);
        ActivityController<ActMyFavourites> list = Robolectric.buildActivity(ActMyFavourites.class, intent).setup();
        // Loading ends with either the empty view or the parent list visible, and either one is
        // accepted here.
        Harness.await(() -> list.get().findViewById(R.id.empty).getVisibility() == View.VISIBLE
                || list.get().findViewById(R.id.favParentList).getVisibility() == View.VISIBLE);
        return list;
    }

    /** The favourite's tile in the list, once it is laid out. */
    private static View item(Activity screen, String nickname) {
        Harness.await(() -> Harness.findText(screen.getWindow().getDecorView(), nickname) != null);
        // Returns the parent of the nickname text, which is the tile holding its logo and edit
        // controls.
        return (View) Harness.findText(screen.getWindow().getDecorView(), nickname).getParent();
    }
}
