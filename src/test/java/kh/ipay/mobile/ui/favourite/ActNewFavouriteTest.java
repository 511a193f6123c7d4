/*
 * Checks the save-as-favourite offer on the payment success popup. A transfer to a beneficiary
 * that is not yet a favourite must show the save button, and saving with a nickname must post a
 * new fund-transfer favourite. A second transfer to the same account must hide that button. The
 * transfer helper drives the payment screen end to end and keeps that payment activity in
 * lastPayment, because the popup and the nickname screen are both handed back to it.
 */
package kh.ipay.mobile.ui.favourite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentSuccessPopUp;
import kh.ipay.mobile.util.AppSettings;

/**
 * Favourites (C15) from the payment success popup: after a bank transfer to a new beneficiary,
 * "save as favourite" asks for a nickname (ActNewFavourite) and saves the beneficiary; paying a
 * saved favourite offers no second save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActNewFavouriteTest {

    @Test
    public void aBeneficiaryJustPaidIsSavedAsAFavourite() throws Exception {
        Backend backend = Harness.startBackend();
        ActHomeTabs home = Harness.signInToHome(backend);
        AppSettings settings = IPayApplication.getInstance().getSettings();
        // The signed-in settings must have verified accounts and a upid before the transfer
        // starts.
        Harness.await(() -> settings.hasVerifiedAccounts() && settings.getUpid() != null);

        ActPaymentSuccessPopUp success = transfer(home);
        assertEquals(View.VISIBLE, success.findViewById(R.id.btnSaveFav).getVisibility());
        ActPayment pay = lastPayment;
        success.findViewById(R.id.btnSaveFav).performClick();
        // The popup, and later the nickname screen, are each handed back to the payment activity
        // saved by transfer.
        Harness.handBack(pay, success);
        ActNewFavourite nickname = Harness.follow(ActNewFavourite.class);
        nickname.findViewById(R.id.etNickname).requestFocus();
        ((EditText) nickname.findViewById(R.id.etNickname)).setText("Sophea ACLEDA");
        Harness.clickButton(nickname, "Save");
        Harness.handBack(pay, nickname);
        Harness.await(() -> backend.getLog().contains("POST /favourites/fund_transfer"));

        // The same beneficiary again: it is a favourite now, so no second save is offered.
        Harness.drain();
        success = transfer(home);
        assertEquals(View.GONE, success.findViewById(R.id.btnSaveFav).getVisibility());
    }

    /**
     * Set by transfer to the payment activity it drove, and read right afterwards so that later
     * screens can be handed back to it.
     */
    private ActPayment lastPayment;

    /** USD 5 from home's "Fund transfer" to Sophea's ACLEDA account, up to the success popup. */
    private ActPaymentSuccessPopUp transfer(ActHomeTabs home) {
        assertTrue(Harness.clickButton(home, "Fund transfer"));
        ActPayment pay = Harness.follow(ActPayment.class);
        lastPayment = pay;
        Spinner banks = pay.findViewById(R.id.spnBenefBank);
        // The test waits for both the bank list and the prefilled remark before touching the form.
        Harness.await(() -> banks.getCount() > 1 && Harness.textOf(pay, R.id.etRemark).length() > 0);
        banks.setSelection(1);
        Harness.idle(50);
        EditText account = pay.findViewById(R.id.etBenefAcNo);
        account.requestFocus();
        account.setText("000123456789");
        // Focus moves from the account number to the amount, and the test waits for the holder's
        // name to fill in.
        pay.findViewById(R.id.etAmount).requestFocus();
        Harness.await(() -> "Sophea Chan".equals(Harness.textOf(pay, R.id.etBenefName)));
        // These short idles let the screen settle after the name and currency updates before the
        // next input.
        Harness.idle(200);
        pay.findViewById(R.id.btnCurUsd).performClick();
        Harness.await(() -> Harness.textOf(pay, R.id.per_max_amount).startsWith("USD"));
        Harness.idle(200);
        ((EditText) pay.findViewById(R.id.etAmount)).setText("5.00");
        Harness.payWithPin(pay, "1234");
        // After the PIN is entered, a confirmation dialog must show, and its OK button leads to
        // the success popup that is returned.
        Harness.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        return Harness.follow(ActPaymentSuccessPopUp.class);
    }
}
