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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import backend.Backend;
import backend.State;
import kh.ipay.mobile.Harness;
import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.ids.IsLoginSuccess;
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
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Backend backend = Harness.startBackend();
        signIn(backend);
        ActHomeTabs home = Robolectric.buildActivity(ActHomeTabs.class).setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(home)).setEnabled(true);
        assertTrue(clickButton(home.getWindow().getDecorView(), "NFC pay"));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.nfc_popup_message), ((TextView) popup.findViewById(R.id.tvmessage)).getText().toString());
        drain();

        ActivityNFC nfc = Robolectric.buildActivity(ActivityNFC.class, tagIntent("{\"instrumentRefNo\":\"INS-100002\"}")).setup().get();
        Intent payment = started(ActPayment.class);
        assertEquals("Lucky Supermarket", payment.getStringExtra("name"));
        assertEquals("INS-100002", payment.getStringExtra("instrumentRef"));
        assertTrue(payment.getBooleanExtra("fromNfc", false));
        assertEquals("Instrument_merchant", payment.getStringExtra("payee_type"));
        assertTrue(nfc.isFinishing());
    }

    @Test
    public void aTagWithoutAnInstrumentShowsTheNfcError() throws Exception {
        Harness.startBackend();
        ActivityNFC nfc = Robolectric.buildActivity(ActivityNFC.class, tagIntent("Brown Coffee")).setup().get();
        Intent error = started(ActErrorPage.class);
        assertEquals(nfc.getString(R.string.error_nfc_code), error.getStringExtra("message"));
    }

    /** The intent the host starts the manifest's NDEF filter with, for a tag holding one text record. */
    private static Intent tagIntent(String text) {
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 137);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        Tag tag = Tag.createMockTag(new byte[]{4, 17, 34, 51}, new int[]{NDEF}, new Bundle[]{ndef}, 0);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setClass(RuntimeEnvironment.getApplication(), ActivityNFC.class)
                .setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    /** Forgets what the home screen opened meanwhile. */
    private static void drain() {
        Harness.idle(500);
        while (Harness.nextStarted() != null) {
            Harness.idle(0);
        }
    }

    private static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        Harness.await(() -> {
            for (Intent intent = Harness.nextStarted(); intent != null; intent = Harness.nextStarted()) {
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static boolean clickButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickButton(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Signs the seeded customer in and puts the tokens in place as ActLogin does. */
    private static void signIn(Backend backend) {
        IPayApplication app = (IPayApplication) RuntimeEnvironment.getApplication();
        String[] body = new String[1];
        app.getLoginService(app).login(State.TEST_USER, State.TEST_PASSWORD, (response, code) -> body[0] = response);
        Harness.await(() -> body[0] != null);
        IsLoginSuccess login = new Gson().fromJson(body[0], IsLoginSuccess.class);
        app.getSession().setAccessToken(login.getAccess_token());
        app.getSession().setRefreshToken(login.getRefresh_token());
        app.getSession().setLoginName(State.TEST_USER);
        app.getSession().setLoggedIn(true);
        app.getSession().setSessionState("Active");
        // The profile was loaded on an earlier visit (checkLockStatus keeps the customer id).
        State.Customer dara = backend.state.customers.get(State.TEST_USER);
        app.getSession().setCustomerId(dara.customerId);
        app.getSession().setFirstName(dara.firstName);
        app.getSession().setLastName(dara.lastName);
    }
}
