/*
 * Shows one card's number and status and lets the user suspend an active card or activate one that
 * is not yet activated. onCreate reads the Card from the intent and sets the status text, colour
 * and button label from the card's status code. The button either opens ActSuspendCard or starts a
 * check of who the user is. Activation needs a PIN entered in ActPin, whose result comes back
 * through onActivityResult, or a fingerprint dialog backed by a keystore cipher. Both paths end in
 * activateCard, which sends the session id this screen received; the success dialog's result then
 * returns the user to ActCardManagement.
 */
package kh.ipay.mobile.ui.bank.m_banking.cards;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import api.ResponseListener;

import com.google.gson.Gson;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;
import network.ResponseCode;

import fingerprint.FingerprintCallback;
import fingerprint.FingerprintDialog;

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

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.AtmCardActivateDeactivateRequest;
import kh.ipay.mobile.models.bank.Card;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.settings.ActPin;

import androidx.core.content.ContextCompat;

public class ActCardDetails extends ActCommon {
	TextView statusText, accountNumberText, buttonText;
	ImageView bankLogo;
	LinearLayout activateDeactivateButton;

	/**
	 * Set once in onCreate and read by the click handler and activateCard; onCreate dereferences
	 * it directly, so the "card_icon" extra must be present.
	 */
	Card card;

	/**
	 * Keystore alias shared by createKeyStoreKey and initCipher, so the cipher is initialised with
	 * the key that was just created.
	 */
	private static final String DEFAULT_KEY_NAME = "default_key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_card_details);
		setupActionBar(getString(R.string.card_management),R.drawable.back,true, 0,false);

		// The whole Card travels under the "card_icon" key, the same key used when forwarding it
		// to ActSuspendCard.
		card = (Card) getIntent().getSerializableExtra("card_icon");

		statusText = (TextView) findViewById(R.id.tvCurrentStatus);
		accountNumberText = (TextView) findViewById(R.id.tvAccNumber);
		buttonText = (TextView) findViewById(R.id.tvBtn);
		bankLogo = (ImageView) findViewById(R.id.ivBankLogo);
		activateDeactivateButton = (LinearLayout) findViewById(R.id.btnActivateDeactivate);

		accountNumberText.setText(formatCardNumber(card.getPlainCardNo()));

		// Status codes are "A" active, "NA" not activated and "S" suspended; any other code keeps
		// the layout's default texts, and the button then does nothing when pressed.
		if (card.getStatus().equalsIgnoreCase("A")) {
			statusText.setText(getString(R.string.active));
			statusText.setTextColor(getResources().getColor(R.color.light_green));
			buttonText.setText(getString(R.string.suspend_this_card));
		} else if (card.getStatus().equalsIgnoreCase("NA")) {
			statusText.setText(getString(R.string.not_activated));
			statusText.setTextColor(getResources().getColor(R.color.orange));
			buttonText.setText(getString(R.string.activate_this_card));
		} else if (card.getStatus().equalsIgnoreCase("S")) {
			statusText.setText(getString(R.string.suspended));
			statusText.setTextColor(getResources().getColor(R.color.light_red));
			// A suspended card has no action here, so the button is hidden rather than relabelled.
			activateDeactivateButton.setVisibility(View.GONE);
		}

		activateDeactivateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The status is re-read on every click; activation tries PIN first, then
				// fingerprint, then falls back to ActPin with another security type.
				if (card.getStatus().equalsIgnoreCase("A")) {
					Intent i = new Intent(ActCardDetails.this, ActSuspendCard.class);
					i.putExtra("card_icon", card);
					i.putExtra("sessionId", getIntent().getStringExtra("sessionId"));
					startActivity(i);
				} else if (card.getStatus().equalsIgnoreCase("NA")) {
					if (app.getSession().isPinSet()) {
						Intent i = new Intent(ActCardDetails.this, ActPin.class);
						// Request code 101 is the one onActivityResult treats as a passed PIN
						// check that leads to activateCard.
						i.putExtra("security_type", 104);
						i.putExtra("pin_desc", getString(R.string.pin_desc_auth_change_pw));
						startActivityForResult(i, 101);
					} else if (app.getSession().isFingerprintSet()) {
						// Fingerprint needs API 23 (M); on older devices or with no enrolled
						// fingerprint this click does nothing.
						if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
							if (hasFingerprintEnrolled()){
								authenticateWithFingerprint();
							}
						}
					} else {
						// Neither PIN nor fingerprint is set, so ActPin opens with security type
						// 100 under request code 100.
						Intent i = new Intent(ActCardDetails.this, ActPin.class);
						i.putExtra("security_type", 100);
						startActivityForResult(i,100);
					}
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasFingerprintEnrolled() {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
			return fingerprintManager.hasEnrolledFingerprints();
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void authenticateWithFingerprint(){
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// The keystore returned here is the one initCipher loads DEFAULT_KEY_NAME from.
			KeyStore keyStore = createKeyStoreKey(DEFAULT_KEY_NAME, true);
			Cipher cipher;
			try {
				// AES/CBC/PKCS7 is assembled from KeyProperties constants; if the algorithm or
				// padding is missing, the error is rethrown as a RuntimeException.
				cipher = Cipher.getInstance(
						KeyProperties.KEY_ALGORITHM_AES + "/"
								+ KeyProperties.BLOCK_MODE_CBC + "/"
								+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
			} catch (NoSuchAlgorithmException |
					NoSuchPaddingException e) {
				throw new RuntimeException("Failed to get an instance of Cipher", e);
			}

			initCipher(cipher, DEFAULT_KEY_NAME, keyStore);

			FingerprintDialog fragment = new FingerprintDialog();
			fragment.setCallback(new FingerprintCallback() {
				@Override
				public void onFingerprintResult(boolean authenticated, boolean shouldFallback) {
					// Only a successful match activates the card; shouldFallback is not read, and
					// a failed match leaves the screen as it is.
					if (authenticated) {
						activateCard();
					}
				}
			});
			// Wrapping the cipher in a CryptoObject ties the dialog's fingerprint check to the
			// keystore key.
			fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
			fragment.show(getFragmentManager(), "myFragment");
		}
	}

	private void activateCard() {
		AtmCardActivateDeactivateRequest req = new AtmCardActivateDeactivateRequest();
		req.setCardNo(card.getPlainCardNo());
		req.setCustomerNo(String.valueOf(app.getSession().getCustomerNo()));
		req.setUpdateReason("ACTIVE");
		req.setUpdateAction("ACTIVE");
		// Activation reuses the session id the caller put in the "sessionId" extra rather than
		// opening a new session.
		req.setSessionId(getIntent().getStringExtra("sessionId"));
		String url = app.getSession().getCardStatusUrl();
		String device = DeviceInfo.getDeviceId(this);
		showProgress(true);
		app.getApi(this).sendRequest(req, url, device, new ResponseListener() {
			@Override
			public void onRequestComplete(String response, int statusCode) {
				showProgress(false);
				// Only HTTP 200 is handled; any other status just hides the progress indicator.
				if (statusCode == 200) {
					Gson map = new Gson();
					IpayResponseObject rObject = map.fromJson(response, IpayResponseObject.class);
					if (ResponseCode.success.matches(rObject.getResponseCode())) {
						// The success dialog is given code 12, the same code onActivityResult
						// checks to return to the card list.
						showErrorIfSessionActive(getString(R.string.success),
								"",
								DialogType.SUCCESS,12,getString(R.string.close));
					} else {
						// On failure the response object is re-read as an IpayError: code "504"
						// gets a connection dialog, otherwise the server message is shown, or a
						// generic server error when that message is null.
						IpayError ipayError =
								map.fromJson(rObject.getResponseObject().toString(), IpayError.class);
						if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
							showErrorIfSessionActive(getString(R.string.oops),
									getString(R.string.error_internet_connection),
									DialogType.CONNECTION,504, getString(R.string.close));
						} else {
							if (ipayError.getErrorMessage() != null) {
								showError(getString(R.string.error), ipayError
										.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
							} else {
								showError(getString(R.string.error), getString(R.string.error_server),
										DialogType.ERROR, getString(R.string.close));
							}
						}
					}
				}
			}
		}, RequestPriority.NORMAL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than cancelled for request 101 counts as a passed PIN check.
		if (resultCode != RESULT_CANCELED && requestCode == 101) {
			activateCard();
		} else if (requestCode == 12) {
			// CLEAR_TOP removes this screen from above an existing ActCardManagement instead of
			// stacking a new list on top.
			Intent e = new Intent(ActCardDetails.this, ActCardManagement.class);
			e.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(e);
		}
	}

	// Splits the card number into dash-separated groups of four digits
	private String formatCardNumber(String cardNo){
		// For "1234567890123456", i=1..3 append "1234-", "5678-" and "9012-", and at i=3 the 4
		// remaining digits "3456" are appended, giving "1234-5678-9012-3456". A number of four or
		// fewer characters never enters the loop and gives "".
		StringBuilder builder = new StringBuilder("");
		for (int i = 1; i * 4 < cardNo.length(); i++) {
			builder.append(cardNo.substring((i - 1) * 4, i * 4) + "-");
			if (cardNo.length() - i * 4 <= 4) {
				builder.append(cardNo.substring(i * 4));
			}
		}
		return  builder.toString();
	}

	/**
	 * Only the left action-bar icon closes the screen; every click is reported as handled.
	 */
	public boolean actionBarClick(View v) {
		if (v.getId() == R.id.ivActionBarLeft) {
			finish();
		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean initCipher(Cipher cipher, String keyName, KeyStore keyStore) {
		try {
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey(keyName, null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return true;
		} catch (KeyPermanentlyInvalidatedException e) {
			return false;
		} catch (KeyStoreException
				| CertificateException
				| UnrecoverableKeyException
				| IOException
				| NoSuchAlgorithmException
				| InvalidKeyException e) {
			throw new RuntimeException("Failed to init Cipher", e);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
