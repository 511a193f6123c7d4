/*
 * Tests bill splitting from the home screen's "Split a bill" tile. The main test builds a bill,
 * picks one participant through the contact picker, sends it, checks the sent list and the detail,
 * then signs in as the participant, pays the share and checks what follows, and finally closes the
 * bill as its creator. The other tests check that a bill sent while its photo is uploading reaches
 * the participant once, and that clearing a number search lists a contact's other numbers again.
 * Robolectric does not start activities for real, so the picker and the result pages are built
 * from the captured intents, and their results are handed back with receiveResult.
 */
package kh.ipay.mobile.ui.bill_split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentSuccessPopUp;
import kh.ipay.mobile.ui.share.ActSelectContact;
import kh.ipay.mobile.ui.share.ActShareTest;

/**
 * Bill split (C13), from "Split a bill" on the home screen: Dara splits a USD 30 dinner with
 * Bopha from the phone's contacts and sees it among the sent bills; Bopha finds her share among
 * the received bills and pays it on the payment screen, after which it is accepted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ActFenroTecTest {

    @Test
    public void splitABillThenTheParticipantPaysHerShare() throws Exception {
        Backend backend = Harness.startBackend();
        // Registering the provider under the contacts authority gives the contact picker its
        // phone-book rows from the shared fixture.
        Robolectric.setupContentProvider(ActShareTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // openBillSplit signs in and returns the bill screen; each later call signs in again over
        // the same backend state.
        ActFenroTec bills = openBillSplit(backend, State.TEST_USER, State.TEST_PASSWORD);
        ((EditText) bills.findViewById(R.id.tvBillName)).setText("Dinner");
        bills.findViewById(R.id.btnCurUsd).performClick();
        // Choosing USD loads the per-transaction limit, and waiting for its "USD" prefix makes
        // sure the currency is set before the amount is typed.
        Harness.await(() -> Harness.textOf(bills, R.id.tvMaxPerTxn).startsWith("USD"));
        ((EditText) bills.findViewById(R.id.tvAmount)).setText("30");

        // Bopha, from the phone's contacts that are customers.
        bills.findViewById(R.id.btnAddParticipant).performClick();
        Intent pick = Harness.awaitStarted(ActSelectContact.class);
        // The picker is built from the intent the bill screen started, so it gets the same extras,
        // and its result can be returned under that same intent.
        ActSelectContact contacts = Robolectric.buildActivity(ActSelectContact.class, pick).setup().get();
        // The picker shows only contacts that the backend knows as customers, so this wait also
        // covers that lookup.
        Harness.await(() -> Harness.findText(contacts.getWindow().getDecorView(), "011223344") != null);
        // The number's parent is its row, which holds the selection checkbox.
        View number = (View) Harness.findText(contacts.getWindow().getDecorView(), "011223344").getParent();
        number.findViewById(R.id.cbSelection).performClick();
        // The picker is closed with tvCancel; the result code and intent it set by then are
        // forwarded below unchanged.
        contacts.findViewById(R.id.tvCancel).performClick();
        shadowOf(bills).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        Harness.await(() -> Harness.findText(bills.getWindow().getDecorView(), "Bopha Keo") != null);
        bills.findViewById(R.id.btnSend).performClick();
        ActErrorPage sent = Harness.follow(ActErrorPage.class);
        assertNotNull(Harness.findText(sent.getWindow().getDecorView(), sent.getString(R.string.bill_split_send_success)));
        // The success page's result is returned by hand so the bill screen carries on as it would
        // after a real return.
        shadowOf(bills).receiveResult(sent.getIntent(), Activity.RESULT_OK, null);

        // The sent bills list shows it open; its detail shows Bopha's share pending.
        Harness.await(() -> Harness.findText(bills.getWindow().getDecorView(), bills.getString(R.string.open)) != null);
        Harness.tapText(bills, "Dinner");
        ActShowBill detail = Harness.follow(ActShowBill.class);
        Harness.await(() -> Harness.findText(detail.getWindow().getDecorView(), "Bopha Keo") != null);
        // The participant's share is half of the 30 entered.
        assertNotNull(Harness.findText(detail.getWindow().getDecorView(), "USD 15.00"));
        assertNotNull(Harness.findText(detail.getWindow().getDecorView(), "Pending"));

        // Bopha finds it among her received bills and pays her share.
        ActFenroTec received = openBillSplit(backend, "bopha", "Bopha@2024");
        received.findViewById(R.id.btnReceivedBill).performClick();
        Harness.await(() -> Harness.findText(received.getWindow().getDecorView(), "Dara Sok") != null);
        Harness.tapText(received, "Dara Sok");
        ActShowBill share = Harness.follow(ActShowBill.class);
        assertEquals("USD 15.00", Harness.textOf(share, R.id.tvRequestAmount));
        share.findViewById(R.id.btnAccept).performClick();
        ActPayment pay = Harness.follow(ActPayment.class);
        // The payment screen is prefilled with the share, without the currency.
        assertEquals("15.00", Harness.textOf(pay, R.id.etAmount));
        Harness.await(() -> Harness.textOf(pay, R.id.per_max_amount).startsWith("USD"));
        Harness.payWithPin(pay, "2468");
        Harness.follow(ActPaymentSuccessPopUp.class);
        // The participant's first account balance after paying the 15.00 share.
        assertEquals(105.00, backend.state.customers.get("bopha").accounts.get(0).balance, 0.001);

        // Paid, her share can no longer be rejected; her received bills show it accepted.
        share.findViewById(R.id.btnReject).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        ActErrorPage refused = Harness.follow(ActErrorPage.class);
        // Once the share is paid, the server refuses the rejection, and the generic server-error
        // text is shown.
        assertNotNull(Harness.findText(refused.getWindow().getDecorView(), refused.getString(R.string.error_server)));
        received.findViewById(R.id.btnReceivedBill).performClick();
        // Reloading the received bills shows the paid share as accepted.
        Harness.await(() -> Harness.findText(received.getWindow().getDecorView(), received.getString(R.string.accepted_status)) != null);

        // Dara closes the bill from her sent bills.
        ActFenroTec mine = openBillSplit(backend, State.TEST_USER, State.TEST_PASSWORD);
        mine.findViewById(R.id.btnSentBills).performClick();
        Harness.await(() -> Harness.findText(mine.getWindow().getDecorView(), "Dinner") != null);
        Harness.tapText(mine, "Dinner");
        ActShowBill sentBill = Harness.follow(ActShowBill.class);
        sentBill.findViewById(R.id.btnClose).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        ActErrorPage closed = Harness.follow(ActErrorPage.class);
        assertNotNull(Harness.findText(closed.getWindow().getDecorView(), "Your bill Dinner is closed"));
        // Closing the bill also finishes its detail screen.
        assertTrue(sentBill.isFinishing());
    }

    @Test
    public void aBillSentWhileItsPhotoUploadsIsSentOnce() throws Exception {
        Backend backend = Harness.startBackend();
        Robolectric.setupContentProvider(ActShareTest.PhoneContacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Harness.allowPhotos();
        State.Customer bopha = backend.state.customers.get("bopha");
        // The participant's notice count before sending; exactly one notice more means the bill
        // was delivered once.
        int notices = bopha.notices.size();

        ActFenroTec bills = openBillSplit(backend, State.TEST_USER, State.TEST_PASSWORD);
        ((EditText) bills.findViewById(R.id.tvBillName)).setText("Lunch");
        bills.findViewById(R.id.btnCurUsd).performClick();
        Harness.await(() -> Harness.textOf(bills, R.id.tvMaxPerTxn).startsWith("USD"));
        ((EditText) bills.findViewById(R.id.tvAmount)).setText("20");
        bills.findViewById(R.id.btnAddParticipant).performClick();
        Intent pick = Harness.awaitStarted(ActSelectContact.class);
        ActSelectContact contacts = Robolectric.buildActivity(ActSelectContact.class, pick).setup().get();
        Harness.await(() -> Harness.findText(contacts.getWindow().getDecorView(), "011223344") != null);
        ((View) Harness.findText(contacts.getWindow().getDecorView(), "011223344").getParent()).findViewById(R.id.cbSelection).performClick();
        contacts.findViewById(R.id.tvCancel).performClick();
        shadowOf(bills).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        Harness.await(() -> Harness.findText(bills.getWindow().getDecorView(), "Bopha Keo") != null);

        // Send is tapped while the bill's photo is still uploading: the bill waits for it.
        Harness.takePhoto(bills, R.id.ivCamera);
        bills.findViewById(R.id.btnSend).performClick();
        Harness.follow(ActErrorPage.class);
        // The second of idling lets both the pending photo upload and the send it was waiting on
        // complete.
        Harness.idle(1000);
        assertEquals(notices + 1, bopha.notices.size());
    }

    /** The phone's contacts when Bopha's number is saved twice, locally and with the country code. */
    public static class TwoNumbers extends ActShareTest.PhoneContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Both rows carry contact id 1, so they are one contact with two numbers. Every query
            // gets these rows whatever its uri, projection or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new String[]{"1", "Bopha Keo", "011 223 344"});
            cursor.addRow(new String[]{"1", "Bopha Keo", "+855 11 223 344"});
            return cursor;
        }
    }

    @Test
    public void aContactsOtherNumbersAreListedAgainAfterANumberSearchIsCleared() throws Exception {
        Backend backend = Harness.startBackend();
        Robolectric.setupContentProvider(TwoNumbers.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActFenroTec bills = openBillSplit(backend, State.TEST_USER, State.TEST_PASSWORD);
        bills.findViewById(R.id.btnCurUsd).performClick();
        ((EditText) bills.findViewById(R.id.tvAmount)).setText("30");
        bills.findViewById(R.id.btnAddParticipant).performClick();
        ActSelectContact contacts = Robolectric.buildActivity(ActSelectContact.class, Harness.awaitStarted(ActSelectContact.class)).setup().get();
        View list = contacts.findViewById(R.id.contactList);
        // The numbers are listed without spaces or the plus sign: "011 223 344" appears as
        // "011223344", and "+855 11 223 344" as "85511223344".
        Harness.await(() -> Harness.findText(list, "011223344") != null && Harness.findText(list, "85511223344") != null);

        // Searching "855" finds only her second number; clearing the search lists both again.
        SearchView search = contacts.findViewById(R.id.svContacts);
        search.setQuery("855", false);
        // Only the second number contains "855", so the search must hide the first.
        Harness.await(() -> Harness.findText(list, "011223344") == null && Harness.findText(list, "85511223344") != null);
        search.setQuery("", false);
        Harness.await(() -> Harness.findText(list, "85511223344") != null);
        // The wait is on the second number only; the first is then checked directly to show that
        // clearing the search brought it back.
        assertNotNull(Harness.findText(list, "011223344"));
    }

    /**
     * Signs in as the given user through Harness.openHomeAs, taps the "Split a bill" text, and
     * returns the bill screen that was started.
     */
    private static ActFenroTec openBillSplit(Backend backend, String user, String password) {
        ActHomeTabs home = Harness.openHomeAs(backend, user, password);
        Harness.findText(home.getWindow().getDecorView(), "Split a bill").performClick();
        return Harness.follow(ActFenroTec.class);
    }
}
