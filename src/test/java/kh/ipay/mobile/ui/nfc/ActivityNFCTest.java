/*
 * Checks NFC payment entry by starting the NFC screen with an intent shaped like a tag discovery
 * that carries one NDEF text record. When the record is JSON with an instrument reference, the
 * screen must start payment for that merchant instrument and finish itself. Plain text leads
 * instead to the error page with the NFC error string. Both tests build the intent with tagIntent,
 * and the first also switches on NFC hardware and the adapter before pressing the home button.
 */
package kh.ipay.mobile.ui.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import backend.Backend;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActErrorPage;
import kh.ipay.mobile.ui.common.ActHomeTabs;
import kh.ipay.mobile.ui.merchant.ActPayment;

/** C6: pay by tapping a merchant's NFC tag. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNFCTest {

    /** android.nfc.tech.TagTechnology.NDEF */
    private static final int NDEF = 6;

    @Test
    public void tappingAMerchantTagOpensThePaymentForItsInstrument() throws Exception {
        // A phone with NFC, switched on below.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The system feature is declared along with the hardware, so a package-manager feature
        // query also reports NFC.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Backend backend = Harness.startBackend();
        Harness.signIn(backend, true);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        // With the adapter enabled, the NFC pay button shows the tap prompt that is checked next.
        shadowOf(NfcAdapter.getDefaultAdapter(home)).setEnabled(true);
        assertTrue(Harness.clickButton(home, "NFC pay"));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.nfc_popup_message), ((TextView) popup.findViewById(R.id.tvmessage)).getText().toString());
        Harness.drain();

        // The tag carries only the instrument reference, so the merchant name checked below has to
        // come from the backend started above.
        ActivityNFC nfc = Robolectric.buildActivity(ActivityNFC.class, tagIntent("{\"instrumentRefNo\":\"INS-100002\"}")).setup().get();
        Intent payment = Harness.awaitStarted(ActPayment.class);
        assertEquals("Lucky Supermarket", payment.getStringExtra("name"));
        assertEquals("INS-100002", payment.getStringExtra("instrumentRef"));
        // The payment intent must be marked as coming from NFC and name the instrument-merchant
        // payee type.
        assertTrue(payment.getBooleanExtra("fromNfc", false));
        assertEquals("Instrument_merchant", payment.getStringExtra("payee_type"));
        // The NFC screen finishes once it has handed off to payment.
        assertTrue(nfc.isFinishing());
    }

    @Test
    public void aTagWithoutAnInstrumentShowsTheNfcError() throws Exception {
        // Nobody signs in for this test; it checks only how plain tag text is handled.
        Harness.startBackend();
        // Plain text with no instrument field must not reach the payment screen.
        ActivityNFC nfc = Robolectric.buildActivity(ActivityNFC.class, tagIntent("Brown Coffee")).setup().get();
        Intent error = Harness.awaitStarted(ActErrorPage.class);
        assertEquals(nfc.getString(R.string.error_nfc_code), error.getStringExtra("message"));
    }

    /** The intent the host starts the manifest's NDEF filter with, for a tag holding one text record. */
    private static Intent tagIntent(String text) {
        // createTextRecord stores the language code alongside the text in the record payload, so
        // the screen has to unwrap it to read the JSON.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        // The bundle holds the NDEF technology's extras under the key names Tag reads for that
        // technology.
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 137);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        // createMockTag pairs each technology in the int array with the bundle at the same index,
        // so NDEF and this bundle must stay in step.
        Tag tag = Tag.createMockTag(new byte[]{4, 17, 34, 51}, new int[]{NDEF}, new Bundle[]{ndef}, 0);
        // The message is also passed in EXTRA_NDEF_MESSAGES, the array the platform puts on an
        // NDEF-discovered intent.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setClass(RuntimeEnvironment.getApplication(), ActivityNFC.class)
                .setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }
}
