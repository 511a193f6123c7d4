/*
 * Reads a plain-text NDEF record from a scanned NFC tag and starts a payment lookup from it. The
 * launching intent (onCreate) and later ones delivered while the activity runs (onNewIntent) both
 * go through handleIntent, which hands any tag carrying NDEF data to ReadTagTask. The task pulls
 * the first text record on a background thread. Then, on the main thread, it parses the text as
 * JSON and passes its instrumentRefNo value to PaymentInfoFetcher, or shows an NFC error dialog if
 * that fails.
 */
package kh.ipay.mobile.ui.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import api.PaymentInfoFetcher;
import dialog.DialogType;

import org.json.JSONObject;

public class ActivityNFC extends ActCommon {
    private NfcAdapter nfcAdapter;
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // An NDEF_DISCOVERED intent is acted on only for a text/plain MIME type. TECH_DISCOVERED
        // intents are accepted when the tag lists Ndef among its technologies, and the loop stops
        // at the first match so the tag is read once.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = intent.getType();
            if ("text/plain".equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new ActivityNFC.ReadTagTask().execute(tag);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new ActivityNFC.ReadTagTask().execute(tag);
                    break;
                }
            }
        }
    }
    private class ReadTagTask extends AsyncTask<Tag, Void, String> {
        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                return null;
            }
            // The cached message is the one read when the tag was discovered, so no I/O with the
            // tag happens here. Null means the tag held no NDEF message at that point.
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage == null) {
                return null;
            }
            NdefRecord[] records = ndefMessage.getRecords();
            for (NdefRecord record : records) {
                // Only NFC Forum well-known text records are decoded. The first one that decodes
                // is returned, a record with an unsupported encoding is skipped, and null comes
                // back if none qualify.
                if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(record);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
            return null;
        }
        /**
         * The first payload byte is the text record status byte: bit 7 selects UTF-16 over UTF-8,
         * and the low six bits give the language code length, which is skipped along with the
         * status byte. For status 0x02 the text is UTF-8 and starts at offset 3, after a two-byte
         * language code.
         */
        private String readText(NdefRecord record) throws UnsupportedEncodingException {
            byte[] payload = record.getPayload();
            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 63;
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }
        @Override
        protected void onPostExecute(String result) {
            // A null result (no readable text record) is ignored silently. Any failure, including
            // non-JSON text or a missing instrumentRefNo key, ends in the error dialog.
            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String intrumentRefNumber = jsonObject.getString("instrumentRefNo");
                    new PaymentInfoFetcher(ActivityNFC.this).fetchPaymentInfo(intrumentRefNumber, true, false, false);
                }
                catch (Exception e){
                    showError(ActivityNFC.this.getString(R.string.error), ActivityNFC.this.getString(R.string.error_nfc_code), DialogType.ERROR,getString(R.string.close));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }
}
