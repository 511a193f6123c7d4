/*
 * Runs a screen that exchanges payment identifiers through the ChirpConnect SDK using the
 * microphone. onResume builds the SDK object and obtains the RECORD_AUDIO permission, then fetches
 * a licence and applies it; only a licence that applies cleanly leads to startListening, which
 * starts the SDK, a blinking icon and the receive callback. A received payload is read as ASCII,
 * and the part before the first "@" becomes the payee name. requestMoney sends the session's upid
 * out, or raises a dialog whose request code steers onActivityResult. onPause closes the SDK, so
 * each return repeats the setup.
 */
package kh.ipay.mobile.ui.chirp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import io.chirp.connect.ChirpConnect;
import io.chirp.connect.interfaces.ConnectEventListener;
import io.chirp.connect.interfaces.ConnectLicenceListener;
import io.chirp.connect.models.ChirpError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;

import dialog.DialogType;
import app.merchant.MerchantType;

public class ActChirpMain extends ActCommon {

    /**
     * Request code for SDK error dialogs. It is a compile-time constant, which lets
     * onActivityResult use it as a switch case, and its reply always finishes the screen.
     */
    private final int errorRequestCode = 12;
    /**
     * Set by startBlinkAnimation and read by stopBlinkAnimation; it stays null until the first
     * animation starts, hence the null check on stop.
     */
    AnimationDrawable blinkAnimation;
    protected ChirpConnect chirpConnect;
    /**
     * Request code for the add-account dialog raised by requestMoney; onActivityResult matches it
     * with the literal 3, so the two must stay equal.
     */
    private int addAccountRequestCode=3;

    String receivedUpid;

    /**
     * Posted to the UI thread because startListening may be reached from the SDK's licence
     * callback. The image must be set before getDrawable is cast, and the cast only holds while
     * chirp_blink is an animation drawable.
     */
    private void startBlinkAnimation() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ImageView ivChirp=findViewById(R.id.ivChirp);

                // Initialize the blinking effect drawable
                ivChirp.setImageResource(R.drawable.chirp_blink);

                blinkAnimation = (AnimationDrawable) ivChirp.getDrawable();
                blinkAnimation.start();
            }
        });

    }

    /**
     * Decodes with US-ASCII, so any byte above 127 becomes the replacement character instead of
     * throwing.
     */
    public static String bytesToAscii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Shows progress while the licence is fetched asynchronously, and each of the two callbacks
     * hides it again on the UI thread. On fetch failure the error dialog uses errorRequestCode, so
     * closing it finishes the screen. On success the licence is applied, and listening starts only
     * when the returned code is zero or below; a positive code is just logged and the screen stays
     * idle.
     */
    private void requestLicence() {
        showProgress(true);
        chirpConnect.getLicence(new ConnectLicenceListener() {
            @Override
            public void onError(ChirpError err) {
                showErrorIfSessionActive(getString(R.string.error),err.getMessage(), DialogType.ERROR,errorRequestCode,getString(R.string.close));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }
            @Override
            public void onSuccess(String licence) {
                Log.d("getLicence", "onSuccess");
                ChirpError err = chirpConnect.setLicence(licence);
                if (err.getCode() > 0) {
                    Log.e("ChirpError:", err.getMessage());
                } else {
                    startListening();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }
        });
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult handles; the answer arrives there
     * asynchronously.
     */
    private void requestRecordPermission() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
    }

    /**
     * Posted to the UI thread since it is called from the SDK receive callback; does nothing if no
     * animation has started yet.
     */
    private void stopBlinkAnimation() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(blinkAnimation!=null){
                    blinkAnimation.stop();
                }
            }
        });


    }

    /**
     * Encodes with US-ASCII, so characters outside that range become '?' bytes.
     */
    public static byte[] asciiToBytes(String data) {
        return data.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Reached only after a licence is accepted. The SDK is started before the listener is
     * attached, and a start failure shows the error dialog without skipping the animation or the
     * listener setup.
     */
    public void startListening() {
        // start the SDK
        startChirp();

        //Start blink animation
        startBlinkAnimation();

        // set the receiver callback
        chirpConnect.setListener(new ConnectEventListener() {

            /**
             * Called when the SDK has received data. The data is returned as a byte[].
             *
             * @param data Decoded data received
             */
            @Override
            public void onReceived(byte[] data) {
                if(data!=null){

                    receivedUpid= bytesToAscii(data);

                    // split always yields at least one element, so parts[0] exists even without an
                    // "@": "abc@xyz" gives name "abc", and "12345" gives name "12345".
                    String[] parts = receivedUpid.split("@");
                    String name = parts[0];

                    Intent act;
                    // Devices at API 23 or later open ActPayment, older ones ActPaymentLower; both
                    // receive the same three extras.
                    if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M) {
                        act = new Intent(ActChirpMain.this, ActPayment.class);

                    } else {
                        act = new Intent(ActChirpMain.this, ActPaymentLower.class);
                    }

                    act.putExtra("upid",receivedUpid);
                    act.putExtra("name",name);
                    // The payee type travels as the enum constant's name string.
                    act.putExtra("payee_type", MerchantType.Customer_payment.name());


                    startActivity(act);

                    // Only the animation is stopped here; the SDK keeps running until onPause,
                    // which fires as the launched activity comes to the front.
                    stopBlinkAnimation();
                }
            }

            @Override
            public void onSystemVolumeChanged(int oldVolume, int newVolume) {
                // Called when the system volume is changed by the user
            }

            @Override
            public void onReceiving() {
                // Called when the first chunk of data has been received

            }

            @Override
            public void onSending(byte[] data) {
                //Called when a chirp starts sending
            }

            @Override
            public void onSent(byte[] data) {
                // Called when a chirp has successfully been sent
            }

            @Override
            public void onStateChanged(byte oldState, byte newState) {
                // Called when the state of the SDK has changed
            }
        });
    }

    /**
     * A positive error code means start failed; the dialog uses errorRequestCode, so dismissing it
     * finishes the screen.
     */
    public void startChirp() {

        ChirpError err = chirpConnect.start();
        if (err.getCode() > 0) {
            showErrorIfSessionActive(getString(R.string.error),err.getMessage(), DialogType.ERROR,errorRequestCode,getString(R.string.close));
        }
    }

    /**
     * Only the left action-bar icon is handled, and it goes through onBackPressed; the return
     * value is true for every view.
     */
    public boolean actionBarClick(final View view) {
        switch (view.getId()) {
            case R.id.ivActionBarLeft:
                onBackPressed();
                break;
        }

        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Routes replies from dialogs raised here: 12 is the error dialog, 7 the try-me
        // registration dialog and 3 the add-account dialog; other codes are ignored.
        switch (requestCode) {
            case errorRequestCode:
                finish();
                break;
            case 7:
                // Result 300 closes the screen; 301 and 302 both log out, differing only in the
                // loginRequired flag set first.
                switch (resultCode) {
                    case 300:
                        finish();
                        break;
                    case 301:
                        loginRequired = true;
                        logout();
                        break;
                    case 302:
                        loginRequired = false;
                        logout();
                        break;
                }
                break;
            case 3:
                switch (resultCode) {
                    // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED: accepting the
                    // add-account dialog opens accounts, cancelling it closes this screen.
                    case -1:
                        openAccounts();
                        break;
                    case 0:
                        finish();
                        break ;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_chirp_main);
        setupActionBar(getResources().getString(R.string.chirp), R.drawable.back, true, 0, false);
    }

    @Override
    protected void onPause() {
        // Stops and closes the SDK whenever the screen leaves the foreground; onResume builds a
        // fresh instance, so no SDK object is reused. A close failure shows the error dialog,
        // whose reply finishes the screen.
        super.onPause();
        if (chirpConnect != null) {
            chirpConnect.stop();
            try {
                chirpConnect.close();
            } catch (IOException e) {
                e.printStackTrace();
                showErrorIfSessionActive(getString(R.string.error),e.getMessage(), DialogType.ERROR,errorRequestCode,getString(R.string.close));
            }

        }



    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted leads to requestLicence; denied shows a toast and closes; an empty result, which
        // Android returns when the request is interrupted, also closes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    requestLicence();
                else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(this, getString(R.string.microphone_permission), Toast.LENGTH_LONG).show();
                    finish();
                } else if (grantResults.length == 0) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        String CHIRP_APP_KEY = "YOUR_CHIRP_APP_KEY";
        String CHIRP_APP_SECRET = "YOUR_CHIRP_APP_SECRET";

        // A new ChirpConnect is built on every resume because onPause closes the previous one.
        chirpConnect = new ChirpConnect(this, CHIRP_APP_KEY, CHIRP_APP_SECRET);
        // Runtime permission checks exist only from API 23; older devices hold RECORD_AUDIO from
        // install, so they go straight to the licence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestRecordPermission();
            } else {
                requestLicence();
            }
        } else {
            requestLicence();
        }
    }

    public void requestMoney(final View view) {

        // With linked accounts the session upid is turned into text with String.valueOf, encoded
        // as ASCII and sent; a positive error code is only logged.
        if (AppContext.getSession().hasAssociatedAccounts()) {
            // Broadcast the user's upid as a chirp
            byte[] payload = asciiToBytes(String.valueOf(AppContext.getSession().getUpid()));

            ChirpError err = chirpConnect.send(payload);

            if (err.getCode() > 0) {
                Log.e("ConnectError: ", err.getMessage());
            }

        } else {
            String message="";
            DialogType type;
            int btn;
            int _request;
            String title="";

            // Try-me users get an info dialog with request code 7, answered by the 300 to 302
            // branch; other users get a warning with an Add button and code 3, answered by the
            // open-accounts branch.
            if(AppContext.getSession().getUserType()==AppContext.getSession().getTryMeUserType()){
                title = getString(R.string.register_popup_title);
                message = getString(R.string.try_me_register_popup);
                type = DialogType.INFO;
                btn = R.string.close;
                _request = 7;
            }else{
                title = getString(R.string.warning);
                message = getString(R.string.no_associated_accounts);
                type = DialogType.WARNING;
                btn=R.string.add;
                _request = addAccountRequestCode;
            }
            showErrorIfSessionActive(title,message,type,_request,getString(btn));

        }
    }

}
