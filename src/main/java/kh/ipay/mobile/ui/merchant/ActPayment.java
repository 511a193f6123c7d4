/*
 * Runs a payment form's final step, in which the user must pass a PIN or fingerprint check before
 * the payment is sent. submitPayment2 works out the source account and formats the amount. It then
 * either starts ActPin with the payment details as extras or, if the PIN is off, shows a
 * FingerprintDialog backed by a keystore cipher. The dialog reports back through
 * onFingerprintResult, which sends the payment or re-enables the submit button. Flags such as
 * feeEnabled, customerRequired and confirmed, and the input views, are shared state from
 * ActPaymentCommon.
 */
package kh.ipay.mobile.ui.merchant;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import app.merchant.MerchantType;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.settings.ActPin;

import security.KeyGenParameterSpecHelper;
import dialog.DialogType;
import fingerprint.FingerprintCallback;
import fingerprint.FingerprintDialog;

public class ActPayment extends ActPaymentCommon implements FingerprintCallback {
    /**
     * Read once in onCreate from the "utility_merchant_id" extra, defaulting to 0 when absent, and
     * passed on to showPaymentSummary.
     */
    int utilityMerchantId;

    /**
     * Runs only when validateInput passes, then sends the details to whichever check applies. If
     * the PIN is off and the fingerprint is off or unusable, it returns without sending anything.
     */
    private void submitPayment2() {
        if (validateInput()) {
            final String fromAccName;
            String fromAccountNo;
            String fromLogo;

            // With a single linked account the spinner is not read; that account's nickname,
            // number and logo are used directly.
            if (associatedAccounts.size() == 1) {
                fromAccName = associatedAccounts.get(0).getNickname();
                fromAccountNo = associatedAccounts.get(0).getAccountNo();
                fromLogo = associatedAccounts.get(0).getLogo();
            } else {
                fromAccName = accountSpinner.getSelectedItem().toString();
                // Defaults used when no nickname matches the spinner text. If several accounts
                // share a nickname, the loop keeps the last match.
                fromAccountNo = "000";
                fromLogo = "";
                for (int i = 0; i < associatedAccounts.size(); i++) {
                    if (fromAccName.equals(associatedAccounts.get(i).getNickname())) {
                        fromAccountNo = associatedAccounts.get(i).getAccountNo();
                        fromLogo = associatedAccounts.get(i).getLogo();
                    }
                }
            }

            // Commas are stripped before parsing, so an input of "1,234.5" becomes 1234.5 and
            // amountText is the currency name followed by " 1234.50".
            final String amount = amountInput.getText().toString().trim().replace(",","");
            final double amountValue = Double.parseDouble(amount);
            final String amountText = this.currencyType.name() + " " + String.format(Locale.ENGLISH, "%.2f", amountValue);

            // The PIN check takes precedence; fingerprint is only considered when the PIN is
            // disabled.
            if (AppContext.getInstance().isPinEnabled()) {
                Intent intent = new Intent(this, ActPin.class);
                intent.putExtra("FromAccName", fromAccName);
                intent.putExtra("FromAccountNo", fromAccountNo);
                intent.putExtra("amount", amountText);
                intent.putExtra("logo", fromLogo);
                // These payee keys are built the same way in showFingerprintDialog, so a change to
                // one set of keys must be mirrored in the other.
                if (paymentType==MerchantType.Fund_transfer){
                    String bank = bankSpinner.getSelectedItem().toString();
                    String accno = accountNumberField.getText().toString();
                    String name = accountInput2.getText().toString();
                    intent.putExtra("type",paymentType.name());
                    intent.putExtra("BenfBank",bank);
                    intent.putExtra("BenfAcc",accno);
                    intent.putExtra("BenfName",name);
                }else if (paymentType==MerchantType.Utility_merchant){
                    String accno = accountInput.getText().toString();
                    String label = utilityLayout.getHint().toString();
                    intent.putExtra("type",paymentType.name());
                    intent.putExtra("UtilityProvider",payeeNameView.getText().toString());
                    intent.putExtra("UtilityLabelText",label);
                    intent.putExtra("UtilityAccNo",accno);
                }else {
                    intent.putExtra("To", payeeNameView.getText().toString());
                    intent.putExtra("type",MerchantType.Normal_merchant.name());
                }
                // The security type and the request code are both 101.
                intent.putExtra("security_type", 101);
                startActivityForResult(intent, 101);
            } else {
                // The version check guards FingerprintManager and the keystore key specs, which
                // need API 23.
                if (AppContext.getInstance().isFingerprintEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (canUseFingerprint()) {
                        showFingerprintDialog(fromAccName, fromAccountNo, fromLogo, amountText);
                    }
                }
            }
        }
    }

    @TargetApi(23)
    private boolean canUseFingerprint() {
        // Returns true only when USE_FINGERPRINT is granted and at least one fingerprint is
        // enrolled.
        FingerprintManager fingerprintManager = this.getSystemService(FingerprintManager.class);
        boolean canUseFingerprint = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            if (fingerprintManager.hasEnrolledFingerprints()) {
                canUseFingerprint = true;
            }
        }

        return canUseFingerprint;
    }


    @TargetApi(23)
    private void showFingerprintDialog(String fromAccName, String fromAccountNo, String fromLogo, String amount) {
        // A fixed alias means each call generates a new key that replaces the previous entry under
        // "default_key".
        final String KEY_NAME = "default_key";

        KeyStore keyStore = createKeyStoreKey(KEY_NAME, true);
        Cipher cipher;
        String KEY_ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
        String BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC;
        String PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
        // Builds "AES/CBC/PKCS7Padding", which must match the block mode and padding the key was
        // generated with, or cipher.init rejects the key.
        String transformation = KEY_ALGORITHM + "/" + BLOCK_MODE + "/" + PADDING;

        try {
            cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }

        initCipher(cipher, KEY_NAME, keyStore);

        Bundle args = new Bundle();
        CharSequence title = getString(R.string.finger_payment_title);
        args.putCharSequence("pin_title", title);
        args.putString("FromAccName", fromAccName);
        args.putString("FromAccountNo", fromAccountNo);
        args.putString("amount", amount);
        args.putString("logo", fromLogo);
        if (paymentType==MerchantType.Fund_transfer){
            String bank = bankSpinner.getSelectedItem().toString();
            String accno = accountNumberField.getText().toString();
            String name = accountInput2.getText().toString();
            args.putString("type",paymentType.name());
            args.putString("BenfBank",bank);
            args.putString("BenfAcc",accno);
            args.putString("BenfName",name);
        }else if (paymentType==MerchantType.Utility_merchant){
            String accno = accountInput.getText().toString();
            String label = utilityLayout.getHint().toString();
            args.putString("type",paymentType.name());
            args.putString("UtilityProvider",payeeNameView.getText().toString());
            args.putString("UtilityLabelText",label);
            args.putString("UtilityAccNo",accno);
        }else {
            args.putString("To", payeeNameView.getText().toString());
            args.putString("type",MerchantType.Normal_merchant.name());
        }
        // The logo is kept on the app-wide context in addition to being passed in the dialog
        // arguments.
        AppContext.getInstance().setPaymentLogo(fromLogo);

        FingerprintDialog fingerprintDialogFragment = new FingerprintDialog();
        fingerprintDialogFragment.setArguments(args);
        fingerprintDialogFragment.setCallback(this);
        // Wrapping the cipher in a CryptoObject ties the dialog's authentication to this key.
        // Because the key requires user authentication, the cipher is usable only after a
        // successful fingerprint.
        fingerprintDialogFragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
        fingerprintDialogFragment.show(getFragmentManager(), "myFragment");
    }

    /**
     * Loads the AndroidKeyStore and generates an AES key under keyName for encryption and
     * decryption with CBC and PKCS7 padding, usable only after user authentication. Every checked
     * failure is rethrown as a RuntimeException, and the loaded keystore is returned to
     * initCipher.
     */
    @TargetApi(23)
    @Override
    public KeyStore createKeyStoreKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        KeyGenerator keyGenerator;
        KeyStore keyStore;
        String ANDROID_KEY_STORE = "AndroidKeyStore";
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        try {
            // An AndroidKeyStore instance must be loaded with a null parameter before use.
            keyStore.load(null);
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // The invalidation setting exists only from API 24. With true, enrolling a new
            // fingerprint permanently invalidates the key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                KeyGenParameterSpecHelper.setInvalidatedByBiometricEnrollment(builder, invalidatedByBiometricEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
        return keyStore;
    }

    @TargetApi(23)
    private boolean initCipher(Cipher cipher, String KEY_NAME, KeyStore keyStore) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException |
                NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1032 returns from a prior confirmation step. On RESULT_OK with no fee and no
        // customer requirement, the flow continues to the PIN or fingerprint check; otherwise
        // confirmSecurePayment runs. Any other result code leaves the submit button unchanged.
        if (requestCode == 1032) {
            if (resultCode == Activity.RESULT_OK) {
                if (!feeEnabled && !customerRequired) {
                    submitPayment2();
                }else {
                    confirmSecurePayment();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Re-enabling lets the user submit again after backing out.
                submitButton.setEnabled(true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.utilityMerchantId = getIntent().getIntExtra("utility_merchant_id", 0);
        // amountInput is a superclass field. When it is null, neither the keyboard action nor the
        // submit button listener is attached.
        if (amountInput != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard Done action repeats the submit button logic. Returning false
                    // leaves the event unconsumed, so default editor handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (validateInput()) {
                            // With no fee and no customer requirement the summary is shown first,
                            // and its result returns through request 1032; otherwise the security
                            // check starts directly.
                            if (!feeEnabled && !customerRequired) {
                                showPaymentSummary(ActPayment.this, utilityMerchantId);
                            }else {
                                submitPayment2();
                            }
                        }
                    }
                    return false;
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateInput()) {
                        if (!feeEnabled && !customerRequired) {
                            showPaymentSummary(ActPayment.this, utilityMerchantId);
                        } else {
                            submitPayment2();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onFingerprintResult(boolean authenticated, boolean canceled) {
        if (canceled) {
            this.submitButton.setEnabled(true);
        } else if (authenticated) {
            if(confirmed){
                submitRePayment();
            }else {
                submitPayment();
            }
        } else {
            this.submitButton.setEnabled(true);
            showError(getString(R.string.error), getString(R.string.fingerprint_not_recognized), DialogType.ERROR, getString(R.string.close));
        }
    }
}
