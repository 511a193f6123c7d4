/*
 * Tests the digital savings account form, reached from home or from the mobile banking hub, each
 * time after a confirmation dialog. openForm signs in, waits for home's bank-account and
 * DBA-detail calls, confirms the dialog and returns the form. fill completes every field, using
 * pick to load each address list by touch, and takes the ID expiry as its only variable. The tests
 * check the terms PDF served by the backend, submission, an expired ID, a district touched before
 * a province, and a pending KYC. The customer's dbaStatus on the backend shows whether an
 * application was filed.
 */
package kh.ipay.mobile.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.bank.m_banking.ActMBanking;
import kh.ipay.mobile.ui.common.ActCommonPDFViewer;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;

/** D12: apply for a digital savings account from home, after reading the terms. */
@RunWith(RobolectricTestRunner.class)
public class ActDigitalBankAccountTest {

    @Test
    public void anApplicationIsFiledForReview() throws Exception {
        Backend backend = Harness.startBackend();
        ActDigitalBankAccount form = openForm(backend);
        // This backend record is read after submitting, to see the status change.
        State.Customer dara = backend.state.customers.get(State.TEST_USER);

        // The terms open in the PDF viewer, from the stand-in's file store.
        TextView terms = form.findViewById(R.id.tvTnCText);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
        // The terms link in the span starts the PDF viewer.
        ActCommonPDFViewer viewer = Harness.follow(ActCommonPDFViewer.class);
        String loaded = shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl();
        // The viewer loads a wrapper URL, and everything after url= is taken as the PDF address.
        String pdf = loaded.substring(loaded.indexOf("url=") + 4);
        assertTrue(pdf.startsWith(backend.getBaseUrl()));
        // Reading the first four bytes shows the backend serves a file with the PDF signature.
        try (InputStream in = new URL(pdf).openStream()) {
            assertEquals("%PDF", new String(in.readAllBytes(), 0, 4));
        }

        // Submit stays off until the terms box is ticked.
        assertFalse(Harness.clickButton(form, "Submit DBA"));
        // A future expiry keeps the ID valid.
        fill(form, "01-01-2031");
        assertTrue(Harness.clickButton(form, "Submit DBA"));
        Intent done = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(form.getString(R.string.dba_complete_msg), done.getStringExtra("message"));
        // dbaStatus becomes S once the application is filed.
        assertEquals("S", dara.dbaStatus);
    }

    @Test
    public void anExpiredIdIsRefused() throws Exception {
        Backend backend = Harness.startBackend();
        ActDigitalBankAccount form = openForm(backend);
        // A past expiry date; the refusal text is compared literally, and dbaStatus stays N, so
        // nothing was filed.
        fill(form, "01-01-2020");
        form.findViewById(R.id.btnSubmitDBA).performClick();
        assertEquals("Your ID has expired. Please renew it first.", Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        assertEquals("N", backend.state.customers.get(State.TEST_USER).dbaStatus);
    }

    @Test
    public void aDistrictTouchedBeforeAProvinceLeavesTheFormUsable() throws Exception {
        Backend backend = Harness.startBackend();
        ActDigitalBankAccount form = openForm(backend);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch on the district list before any province is picked must start the
        // error page.
        form.findViewById(R.id.spnBirthDistrict).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // This error page is taken first, so the later wait sees the success page.
        Harness.awaitStarted(ActErrorPage.class);
        fill(form, "01-01-2031");
        form.findViewById(R.id.btnSubmitDBA).performClick();
        assertEquals(form.getString(R.string.dba_complete_msg), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
    }

    @Test
    public void noApplicationWhileKycAwaitsApproval() throws Exception {
        Backend backend = Harness.startBackend();
        // With KYC status S, the home button must show the pending-approval message instead of
        // opening the form.
        backend.state.customers.get(State.TEST_USER).kycStatus = "S";
        ActHomeTabs home = Harness.signInToHome(backend);
        // The home's bank-account load is awaited before the button is pressed.
        Harness.await(() -> backend.getLog().contains("GET /customers/1001/bank-accounts"));
        Harness.idle(200);
        assertTrue(Harness.clickButton(home, "Digital savings account"));
        assertEquals(home.getString(R.string.kyc_pending_approval), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
    }

    @Test
    public void anApplicationIsFiledFromMobileBanking() throws Exception {
        Backend backend = Harness.startBackend();
        Harness.signInCustomer(backend);
        ActMBanking hub = Harness.openMBankingHub();
        assertTrue(Harness.clickButton(hub, "Digital savings account"));
        // From the hub, a different DBA endpoint is called before the confirmation shows.
        Harness.await(() -> backend.getLog().contains("GET /dba/account-details"));
        Harness.idle(500);
        // The latest dialog is the confirmation, and OK opens the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        ActDigitalBankAccount form = Harness.follow(ActDigitalBankAccount.class);
        fill(form, "01-01-2031");
        form.findViewById(R.id.btnSubmitDBA).performClick();
        assertEquals(form.getString(R.string.dba_complete_msg), Harness.awaitStarted(ActErrorPage.class).getStringExtra("message"));
        assertEquals("S", backend.state.customers.get(State.TEST_USER).dbaStatus);
    }

    /** The form as a customer fills it in: names and ID come from the profile. */
    private static void fill(ActDigitalBankAccount form, String idExpiry) {
        // The last name arrives filled from the profile, so it is only checked.
        assertEquals("Sok", ((EditText) form.findViewById(R.id.etLastName)).getText().toString());
        ((EditText) form.findViewById(R.id.etKHName)).setText("សុខ ដារា");
        ((Spinner) form.findViewById(R.id.spnResident)).setSelection(1);
        ((TextView) form.findViewById(R.id.tvDateOfBirth)).setText("05-03-1990");
        // Gender is a radio button, so it is clicked rather than set.
        form.findViewById(R.id.rbMale).performClick();
        ((Spinner) form.findViewById(R.id.spnMaritalStatus)).setSelection(2);
        ((TextView) form.findViewById(R.id.tvIDIssueDate)).setText("01-01-2015");
        ((TextView) form.findViewById(R.id.tvIDExpireDate)).setText(idExpiry);
        // Birth and current address lists are picked in this order, province down to village, each
        // loading when touched.
        for (int id : new int[]{R.id.spnBirthProvince, R.id.spnBirthDistrict, R.id.spnBirthCommune, R.id.spnBirthVillage,
                R.id.spnProvinceAddress, R.id.spnDistrictAddress, R.id.spnCommuneAddress, R.id.spnVillageAddress}) {
            pick(form.findViewById(id));
        }
        ((EditText) form.findViewById(R.id.etBirthStreet)).setText("St 271");
        ((EditText) form.findViewById(R.id.etCatStreet)).setText("St 51");
        ((EditText) form.findViewById(R.id.etHouseNo)).setText("12B");
        Spinner business = form.findViewById(R.id.spnBusinessType);
        // Business types load asynchronously, so selection waits for more than one entry.
        Harness.await(() -> business.getCount() > 1);
        business.setSelection(1);
        ((Spinner) form.findViewById(R.id.spnOccupation)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spnIncomeCurrency)).setSelection(3);
        ((EditText) form.findViewById(R.id.etIncomeAmount)).setText("800");
        // The account currency is offered once the customer is verified: USD for a new customer.
        form.findViewById(R.id.tvDBACurrency).performClick();
        Spinner currency = form.findViewById(R.id.spnDBACurrency);
        // Three entries must load before index 2 can be selected.
        Harness.await(() -> currency.getCount() == 3);
        currency.setSelection(2);
        ((CheckBox) form.findViewById(R.id.cbTnC)).setChecked(true);
        // idle(0) runs pending main-thread work so the checkbox change takes effect before
        // submitting.
        Harness.idle(0);
    }

    /** Touches an address pick-list, which loads its entries, and picks the first. */
    private static void pick(Spinner spinner) {
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch at (1,1) is what makes the list load its entries.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // A count above 1 means entries beyond index 0 have loaded; index 1 is then chosen.
        Harness.await(() -> spinner.getCount() > 1);
        spinner.setSelection(1);
        Harness.idle(0);
    }

    /** Signed in → home → Digital savings account → Yes. */
    private static ActDigitalBankAccount openForm(Backend backend) {
        ActHomeTabs home = Harness.signInToHome(backend);
        Harness.await(() -> backend.getLog().contains("GET /customers/1001/bank-accounts"));
        Harness.idle(200);
        assertTrue(Harness.clickButton(home, "Digital savings account"));
        // Home fetches DBA details before asking, and the idle lets the dialog appear.
        Harness.await(() -> backend.getLog().contains("GET /dba/details"));
        Harness.idle(500);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The dialog must carry the open-account confirmation message before OK is pressed.
        assertEquals(home.getString(R.string.open_dba_confirm_msg), ((TextView) confirm.findViewById(R.id.tvmessage)).getText().toString());
        confirm.findViewById(R.id.btnOk).performClick();
        return Harness.follow(ActDigitalBankAccount.class);
    }
}
