/*
 * Extends the shared settings screen with fingerprint authentication as an alternative to PIN
 * entry before opening password, profile, application or transaction settings. Each click handler
 * records settingType and then picks a gate. With PIN authentication it launches ActPin with
 * request code 101; with fingerprint authentication on API 23 and up, it shows FingerprintDialog
 * once permission is granted and fingerprints are enrolled. Otherwise ActPin opens with security
 * type 100 and request code 100. The fingerprint path builds an AES/CBC/PKCS7 cipher over a
 * keystore key named default_key and hands it to the dialog; on success the callback routes by
 * settingType, much as the base onActivityResult does.
 */
package kh.ipay.mobile.ui.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import model.FdAction;
import dialog.DialogType;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.profile.ActChangePwd;
import kh.ipay.mobile.ui.profile.ActProfile;
import fingerprint.FingerprintCallback;
import fingerprint.FingerprintDialog;
import androidx.core.content.ContextCompat;

public class ActSettings extends ActSettingCommon {

    /**
     * Returns true only when USE_FINGERPRINT is granted and at least one fingerprint is enrolled.
     * Callers check the SDK level first because FingerprintManager exists from API 23.
     */
    @TargetApi(value=23)
    private boolean isFingerprintAvailable () {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager fm = this.getSystemService(FingerprintManager.class);
            return fm.hasEnrolledFingerprints();
        } else return false;
    }
    @TargetApi(value=23)
    private void startFingerprintAuth(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            // The same alias is passed to createKeyStoreKey and to initCipher, so the cipher is
            // initialised with the key stored under it.
            String keyName = "default_key";
            KeyStore store = createKeyStoreKey(keyName, true);
            Cipher cipher;
            try {
                // The transformation is assembled from KeyProperties constants, giving
                // AES/CBC/PKCS7Padding. A provider lacking it is turned into an unchecked
                // exception.
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }
            // The cipher is initialised before the dialog is shown, because the dialog
            // authenticates against the crypto object built from it.
            initCipher(cipher, keyName, store);

            final FingerprintDialog fragment = new FingerprintDialog();
            fragment.setCallback(new FingerprintCallback() {
                @Override
                public void onFingerprintResult(boolean status, boolean fallback) {
                        // Only a successful scan acts; otherwise nothing happens.
                        if (status) { // perform corresponding action if authentication succeeds
                            Intent intent = null;
                            switch(settingType) {
                                case Change_password:
                                    if(app.getSession().getLoginType() == app.getSession().getTryMeLoginType()) {
                                        showErrorIfSessionActive(getString(R.string.singin_register), getString(R.string.try_me_register_popup), DialogType.INFO, 6, getString(R.string.close));
                                        return;
                                    } else {
                                        intent = new Intent(ActSettings.this, ActChangePwd.class);
                                    }
                                    break;
                                case Transaction_settings:
                                    intent = new Intent(ActSettings.this, ActApplicationTransactionSettings.class);
                                    intent.putExtra("type", "transaction");
                                    break;
                                case Application_settings:
                                    intent = new Intent(ActSettings.this, ActApplicationTransactionSettings.class);
                                    intent.putExtra("type", "application");
                                    break;
                                case My_profile_settings:
                                    if(app.getSession().getLoginType() == app.getSession().getTryMeLoginType()) {
                                        showErrorIfSessionActive(getString(R.string.singin_register), getString(R.string.try_me_register_popup), DialogType.INFO, 6, getString(R.string.close));
                                        return;
                                    } else {
                                        intent = new Intent(ActSettings.this, ActProfile.class);
                                    }
                                    break;
                                // Update_pin differs from the other cases: it opens ActPin for a
                                // result with request code 103 and returns, so the startActivity
                                // below is not reached.
                                case Update_pin:
                                    if(app.getSession().getLoginType() == app.getSession().getTryMeLoginType()) {
                                        showErrorIfSessionActive(getString(R.string.singin_register), getString(R.string.try_me_register_popup), DialogType.INFO, 6, getString(R.string.close));
                                        return;
                                    } else {
                                        // When the session PIN matches 0000, a long toast with the
                                        // default_pin message is shown before ActPin opens.
                                        if(app.getSession().pinMatches("0000")){
                                            Toast.makeText(ActSettings.this, R.string.default_pin, Toast.LENGTH_LONG).show();
                                        }
                                        intent = new Intent(ActSettings.this, ActPin.class);
                                        intent.putExtra("show_reset", "true");
                                    }

                                    intent.putExtra("security_type", 103);
                                    startActivityForResult(intent, 103);
                                    return;
                                // Any other action opens nothing.
                                default:
                                    return;
                            }
                            startActivity(intent);
                        }
                }
            });
            // The dialog receives the cipher wrapped as a CryptoObject before it is shown, which
            // ties the scan to the keystore key.
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            fragment.show(getFragmentManager(), "myFragment");
        }
    }
    /**
     * Loads the keystore, fetches the secret key for keyName with no password and initialises the
     * cipher for encryption. Returns false when the key was permanently invalidated, for example
     * after enrolled fingerprints change. Any other keystore or key error is rethrown unchecked.
     */
    @TargetApi(value=23)
    private boolean initCipher(Cipher cipher, String keyName, KeyStore store) {
        try {
            // The keystore must be loaded before getKey; load(null) takes no input stream.
            store.load(null);
            SecretKey key = (SecretKey) store.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch ( KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Records Application_settings, then chooses the gate. With PIN auth on, ActPin runs as type
     * 104 with an app-settings description and request code 101. The base onActivityResult turns
     * that result into ActApplicationTransactionSettings with type application.
     */
    public void applicationSettingsClick(View view) {
        settingType = FdAction.Application_settings;
        Intent intent;
        int requestCode;
        if(app.getSession().isPinAuthEnabled()){
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 104);
            intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_app_settings));
            requestCode = 101;
        } else {
            // With fingerprint auth on, the method returns whether or not a scan starts: below API
            // 23, or with no enrolled fingerprint, nothing opens.
            if(app.getSession().isFingerprintAuthEnabled()){
                if(Build.VERSION.SDK_INT >= 23) {
                    if (isFingerprintAvailable())
                        startFingerprintAuth();
                }
                return;
            }
            // With neither option on, ActPin opens as type 100 with request code 100, a code the
            // base onActivityResult does not route.
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 100);
            requestCode = 100;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Same gating as applicationSettingsClick, for Change_password and with the change-password
     * description. Try-me sessions are stopped after authentication, by the routing step.
     */
    public void changePassWord(View view)
    {
        settingType = FdAction.Change_password;
        Intent intent;
        int requestCode;
        if(app.getSession().isPinAuthEnabled()){

            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 104);
            intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_change_pw));
            requestCode = 101;
        } else {
            if(app.getSession().isFingerprintAuthEnabled()){
                if(Build.VERSION.SDK_INT >= 23) {
                    if (isFingerprintAvailable())
                        startFingerprintAuth();
                }
                return;
            }
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 100);
            requestCode = 100;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Same gating for My_profile_settings, ending in ActProfile after PIN success with request
     * code 101 or after fingerprint success.
     */
    public void myProfileSettings(View view) {
        settingType = FdAction.My_profile_settings;
        Intent intent;
        int requestCode;
        if(app.getSession().isPinAuthEnabled()){
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 104);
            intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_settings));
            requestCode = 101;
        } else {
            if(app.getSession().isFingerprintAuthEnabled()){
                if(Build.VERSION.SDK_INT >= 23) {
                    if (isFingerprintAvailable())
                        startFingerprintAuth();
                }
                return;
            }
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 100);
            requestCode = 100;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Layout and action bar come from the base onCreate; nothing is added here.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Same gating for Transaction_settings; success opens ActApplicationTransactionSettings with
     * type transaction.
     */
    public void transactionSettingsClick(View view){
        settingType = FdAction.Transaction_settings;
        Intent intent;
        int requestCode;
        if(app.getSession().isPinAuthEnabled()){
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 104);
            intent.putExtra("pin_desc", getString(R.string.pin_desc_auth_trans_settings));
            requestCode = 101;
        } else {
            if(app.getSession().isFingerprintAuthEnabled()){
                if(Build.VERSION.SDK_INT >= 23) {
                    if (isFingerprintAvailable())
                        startFingerprintAuth();
                }
                return;
            }
            intent = new Intent(this, ActPin.class);
            intent.putExtra("security_type", 100);
            requestCode = 100;
        }
        startActivityForResult(intent, requestCode);
    }
}
