/*
 * Runs a four-box screen for a one-time code, in one of four modes chosen from the launching
 * Intent: new-device verification by email, new-device verification by SMS, self unlock, or plain
 * registration. In the first three modes the verify button is hidden and an SMS Retriever receiver
 * can fill the boxes. Once all four boxes hold text, the code goes to the new-device or
 * self-unlock verify endpoint. Registration instead waits for clickVerify, which refreshes a
 * no-login token and then posts the code. Each resend or verify call posts a request object,
 * parses the wrapped reply and shows a dialog; some dialogs carry a number that matches a case in
 * onActivityResult.
 */
package kh.ipay.mobile.ui.profile;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import api.ResponseListener;

import device.DeviceInfo;

import json.JsonMapper;

import dialog.DialogType;

import network.RequestPriority;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.net.HttpURLConnection;
import java.util.Objects;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.profile.RegisterSuccessResponse;
import kh.ipay.mobile.models.profile.RegisterVerifyRequest;
import kh.ipay.mobile.models.profile.ResendVerificationCode;
import kh.ipay.mobile.models.profile.newDeviceVerification.NewDeviceOTP;
import kh.ipay.mobile.models.profile.selfUnlock.SelfOtpVerificaion;
import kh.ipay.mobile.models.profile.selfUnlock.SelfUnlockOTP;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.questions.SMSBroadCastReceiver;
import kh.ipay.mobile.ui.settings.ActPin;

public class ActRegisterSmsVerification extends ActCommon {
	/**
	 * The four box texts joined together; stays null until all four boxes have held text at once,
	 * and clickVerify uses that null to pick the "code required" message.
	 */
	String smsCode = null;
	/**
	 * Filled from a different extra in each mode; registration needs it non-null before
	 * clickVerify will send anything.
	 */
	String username = null;
	Button verifyButton;
	TextView codeText;
	private SMSBroadCastReceiver smsReceiver;
	private IntentFilter smsFilter;

	EditText pinDigit1;
	EditText pinDigit2;
	EditText pinDigit3;
	EditText pinDigit4;

	/**
	 * Request bodies read from the Intent. newDeviceOtp is only set in email or SMS mode and the
	 * two self-unlock objects only in self-unlock mode, so in any other mode they stay null.
	 */
	private SelfOtpVerificaion selfOtpVerification;
	private SelfUnlockOTP selfUnlockOtp;
	private NewDeviceOTP newDeviceOtp;
	/**
	 * Set by readIntentExtras, which sets at most one of the three; all false means registration
	 * mode.
	 */
	Boolean smsMode = false;
	Boolean emailMode = false;
	Boolean selfUnlockMode = false;

	/**
	 * Starts the Play services SMS Retriever, then registers a receiver for its SMS_RETRIEVED
	 * broadcast, limited to senders that hold the retriever's send permission. The receiver is
	 * kept in a field so onDestroy can unregister it.
	 */
	private void startSmsRetriever() {
		SmsRetriever.getClient(this).startSmsRetriever();
		smsFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");

		smsReceiver = new SMSBroadCastReceiver();
		smsReceiver.setListener(new SMSBroadCastReceiver.SmsListener() {
			@Override
			public void onSmsReceived(String message) {
				// Characters 0 to 3 of the delivered text go to boxes 1 to 4 in turn, so a text
				// starting "4821" fills 4, 8, 2 and 1. The first three setText calls trigger the
				// focus-chaining watchers; the fourth triggers the pinDigit4 watcher, which
				// submits the code.
				pinDigit1.setText(String.valueOf(message.charAt(0)));
				pinDigit2.setText(String.valueOf(message.charAt(1)));
				pinDigit3.setText(String.valueOf(message.charAt(2)));
				pinDigit4.setText(String.valueOf(message.charAt(3)));
			}

			@Override
			public void onTimeout() {
			}
		});
		smsReceiver.startSmsRetriever(this);
		// The overload that takes a flags argument is only available from API 26, so older
		// versions use the four-argument form. The exported flag is needed because the broadcast
		// is sent by Play services from outside this app.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			registerReceiver(smsReceiver, smsFilter, SmsRetriever.SEND_PERMISSION, null, android.content.Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(smsReceiver, smsFilter, SmsRetriever.SEND_PERMISSION, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar(getResources().getString(R.string.sms_verify_code),
				R.drawable.back, true, 0, false);
		// The layout must be set before any findViewById below, or every lookup would return null.
		setContentView(R.layout.act_register_sms_verification);

		hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_register_sms_verfication));

		codeText = findViewById(R.id.tvCode);
		verifyButton = findViewById(R.id.btnVerify);

		pinDigit1 = findViewById(R.id.pin1Text);
		pinDigit1.setSelection(0);
		pinDigit2 = findViewById(R.id.pin2Text);
		pinDigit3 = findViewById(R.id.pin3Text);
		pinDigit4 = findViewById(R.id.pin4Text);

		// Chains the boxes forward: once box 1, 2 or 3 holds one character, focus moves to the
		// next box and the filled box is disabled. Box 4 gets its own watcher below only in the
		// OTP modes.
		pinDigit1.addTextChangedListener(new EditTextWatcher(pinDigit1,pinDigit2));
		pinDigit2.addTextChangedListener(new EditTextWatcher(pinDigit2,pinDigit3));
		pinDigit3.addTextChangedListener(new EditTextWatcher(pinDigit3,pinDigit4));

		// Chains the boxes backward for the delete key. Box 1 has no listener, so DEL there uses
		// the default EditText behaviour.
		pinDigit2.setOnKeyListener(new DeleteKeyListener(pinDigit1,pinDigit2));
		pinDigit3.setOnKeyListener(new DeleteKeyListener(pinDigit2,pinDigit3));
		pinDigit4.setOnKeyListener(new DeleteKeyListener(pinDigit3,pinDigit4));
		// Must run after codeText is looked up, because it writes the hint text into it, and
		// before the mode check that follows.
		readIntentExtras();

        // Only the three OTP modes submit automatically and listen for SMS. Registration keeps the
        // verify button visible and relies on clickVerify.
        if (emailMode || smsMode || selfUnlockMode) {
            verifyButton.setVisibility(View.GONE);
            startSmsRetriever();
            // Fires on every change to box 4, including when it is cleared. A clear leaves one box
            // empty, so it sends nothing and smsCode keeps its old value.
            pinDigit4.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String pinDigit_1 = pinDigit1.getEditableText().toString();
                    String pinDigit_2 = pinDigit2.getEditableText().toString();
                    String pinDigit_3 = pinDigit3.getEditableText().toString();
                    String PinDigit_4 = pinDigit4.getEditableText().toString();

                    if (!pinDigit_1.isEmpty() && !pinDigit_2.isEmpty() && !pinDigit_3.isEmpty() && !PinDigit_4.isEmpty()) {
                        smsCode = pinDigit_1 + pinDigit_2 + pinDigit_3 + PinDigit_4;
                        System.out.println("Account verification code user input received");
                        // Email and SMS modes both send to the new-device endpoint; self-unlock
                        // mode sends to its own endpoint. The OTP is written into the request
                        // object just before the call because the verify methods take no
                        // arguments.
                        if (emailMode || smsMode) {
                            // The joined string is 4 only when each box holds exactly one
                            // character; a box holding two would give 5 and show the error
                            // instead.
                            if (smsCode.length() == 4) {
                                newDeviceOtp.setOtp(smsCode);
                                verifyNewDeviceOtp();
                            } else {
                                showError(getString(R.string.error), getString(R.string.verification_code_required), DialogType.ERROR, getString(R.string.close));
                            }
                        } else if(selfUnlockMode){
                            if (smsCode.length() == 4) {
                                selfOtpVerification.setOtp(smsCode);
                                verifySelfUnlockOtp();
                            } else {
                                showError(getString(R.string.error), getString(R.string.verification_code_required), DialogType.ERROR, getString(R.string.close));
                            }
                        }
                    }
                }
            });

        }
	}



	/**
	 * Only the left action-bar icon does anything (it opens the main screen), but every click
	 * returns true and is treated as handled.
	 */
	public boolean actionBarClick(View view) {
		if (view.getId() == R.id.ivActionBarLeft) {
			openMainScreen();
		}
		return true;
	}

	/**
	 * Moves focus forward from one box to the next as the user types.
	 */
	class EditTextWatcher implements TextWatcher {

		EditText current;
		EditText next;
		public EditTextWatcher(EditText current, EditText next) {
			this.current = current;
			this.next = next;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the box's own text rather than the callback's CharSequence. Exactly one
			// character moves focus on and disables the box so it cannot be retyped until
			// DeleteKeyListener re-enables it; lengths 0 or 2 and above do nothing.
			String  editText1String = current.getEditableText().toString();
			if(editText1String.length() == 1)	{
				next.requestFocus();
				current.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Handles the delete key for one box, stepping back to the previous box when the current one
	 * is empty.
	 */
	class DeleteKeyListener implements View.OnKeyListener {

		EditText previous;
		EditText current;
		public DeleteKeyListener(EditText previous, EditText current) {
			this.previous = previous;
			this.current = current;
		}
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acts only on the key-down of DEL, so one press clears at most one box; key-up and
			// other keys return false and get default handling.
			if( event.getAction() == KeyEvent.ACTION_DOWN )
			{
				if( keyCode == KeyEvent.KEYCODE_DEL )
				{
					String  editText2String = current.getEditableText().toString();
					EditText toclean;
					// If the focused box has text, that text is cleared. If it is empty, the
					// previous box is re-enabled, focused and cleared. For example, with boxes
					// "7", "3", "" and focus in box 3, DEL clears box 2 and moves there.
					if(editText2String.length() > 0) {
						toclean = current;
					} else {
						toclean = previous;
						previous.setEnabled(true);
						previous.requestFocus();
					}
					toclean.setText("");
					// Returning true consumes the key so the default deletion does not also run on
					// the box.
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Picks the mode from the extras in a fixed order: a "type" extra wins over "selfUnlock",
	 * which wins over a plain "username".
	 */
	private void readIntentExtras() {
		if(getIntent().hasExtra("type")  ) {
			username = getIntent().getStringExtra("NewDeviceVerifyUsername");
			newDeviceOtp = (NewDeviceOTP) getIntent().getSerializableExtra("newDeviceOTP");
			// The platform is set here, once, on the object that both resend and verify later
			// send.
			newDeviceOtp.setPlatform("Android");


			// Only the exact value "EMAIL" selects email mode; any other type value, including a
			// null string, selects SMS mode.
			if (Objects.equals(getIntent().getStringExtra("type"), "EMAIL")){
				emailMode = true;
				codeText.setText(getString(R.string.email_verify_code));
			} else {
				smsMode = true;
				codeText.setText(getString(R.string.to_sms_verify_code));
			}
		} else if(getIntent().getBooleanExtra("selfUnlock", false)){
			// Both self-unlock request objects get the same username, so the resend and verify
			// calls identify the same user.
			selfUnlockMode = true;
			selfOtpVerification = (SelfOtpVerificaion) getIntent().getSerializableExtra("selfOtpVerificaion");
			selfUnlockOtp = (SelfUnlockOTP) getIntent().getSerializableExtra("selfUnlockOTP");

			codeText.setText(getString(R.string.to_sms_verify_code));
			username = getIntent().getStringExtra("SelfUnlockUsername");
			selfOtpVerification.setUsername(username);
			selfUnlockOtp.setUsername(username);
		} else if (getIntent().hasExtra("username")) {
			// Registration mode sets only the username; no mode flag is set, so onCreate leaves
			// the verify button visible.
			username = getIntent().getStringExtra("username");
		}
	}
	/**
	 * Sends a new code through the endpoint for the current mode; email and SMS differ only in the
	 * text shown on success.
	 */
	public void clickResend(View view) {
		int stringID;
		if (smsMode) {
			stringID = R.string.register_device_resent_sms;
			resendNewDeviceCode(getString(stringID));
		} else if (emailMode) {
			stringID = R.string.register_device_resent_mail;
			resendNewDeviceCode(getString(stringID));
		} else if(selfUnlockMode){
			resendSelfUnlockOtp();
		} else {
			// Registration first refreshes the no-login token, then resends inside its callback.
			// The callback ignores the refresh's result, so the resend runs whatever the refresh
			// returned.
			refreshNoLoginToken(new ResponseListener() {
				@Override
				public void onRequestComplete(String responseObject, int responseCode) {
					resendRegisterCode();
				}
			});
		}
	}
	/**
	 * Called from the verify button, which is visible only in registration mode.
	 */
	public void clickVerify(View view) {
		String pinDigit_1 = pinDigit1.getEditableText().toString();
		String pinDigit_2 = pinDigit2.getEditableText().toString();
		String pinDigit_3 = pinDigit3.getEditableText().toString();
		String PinDigit_4 = pinDigit4.getEditableText().toString();

		// If any box is empty, smsCode keeps its previous value, which is null until all four
		// boxes have held text at once.
		if (!pinDigit_1.isEmpty() && !pinDigit_2.isEmpty() && !pinDigit_3.isEmpty() && !PinDigit_4.isEmpty()) {
			smsCode = pinDigit_1 + pinDigit_2 + pinDigit_3 + PinDigit_4;
			System.out.println("Account verification code user input received");
		}
		if (username != null && smsCode != null) {
			if (smsCode.length() == 0) {
				int errorID = R.string.error_verify_code;
				showError(getString(R.string.error), getString(errorID),
						DialogType.ERROR, getString(R.string.close));
			} else {
				// Copied to a final local so the anonymous listener can use it; a later change to
				// smsCode does not alter this request.
				final String code = smsCode;
				refreshNoLoginToken(new ResponseListener() {
					@Override
					public void onRequestComplete(String responseObject, int responseCode) {
						verifyRegisterCode(username, code);
					}
				});

			}
		} else {
			// When smsCode is null the "required" message is shown; otherwise the failure is a
			// null username and the auth-failed message is shown.
			int errorID = smsCode == null ? R.string.verification_code_required
					: R.string.error_auth_failed;
			showError(getString(R.string.error), getString(errorID),
					DialogType.ERROR, getString(R.string.close));
		}

	}

	/**
	 * Asks the server for a fresh new-device code by posting the same newDeviceOtp object.
	 */
	public void resendNewDeviceCode(final String startText) {
		// The resend URL is built per session key, so it belongs to the session that started
		// device verification.
		String url = AppContext.getPreferences().getNewDeviceOtpResendUrl(AppContext.getPreferences().getSessionKey());
		// The device id comes from DeviceInfo here, while the registration and self-unlock calls
		// read it from preferences.
		String deviceID = DeviceInfo.getDeviceId(this);
		showProgress(true);
		AppContext.getApiClient(this).send(newDeviceOtp, url, deviceID, new ResponseListener() {
			@Override
			public void onRequestComplete(String responseObject, int responseCode) {
				if (responseCode == HttpURLConnection.HTTP_OK) {
					try {
						JsonMapper objectMapper = new JsonMapper();
						IpayResponseObject jsonObject = objectMapper.fromJson(responseObject, IpayResponseObject.class);
						// Only the "000" and "999" reply codes show a dialog. Any other code on an
						// HTTP 200 hides the progress view and returns silently.
						if (jsonObject.getResponseCode().equals("000")) {
							NewDeviceOTP newDeviceOTP = objectMapper.fromJson(
									jsonObject.getResponseObject().toString(),
									NewDeviceOTP.class);

							// A zero id is not stored and no dialog is shown. Any other id
							// replaces the one in newDeviceOtp, so the next verify is sent with
							// the id from this resend.
							if (newDeviceOTP.getOtpVerificationId() == 0) {
								showProgress(false);
								return;
							} else {
								newDeviceOtp.setOtpVerificationId(newDeviceOTP.getOtpVerificationId());
							}
							// With startText "Code sent." and 2 remaining attempts, this reads
							// "Code sent. You have only 2 remaining attempt(s)."
							String message = startText + " You have only " + newDeviceOTP.getRemainningAttempts() + " remaining attempt(s).";

							showError(getString(R.string.success),
									message,
									DialogType.SUCCESS,
									getString(R.string.err_continue));
						} else if (jsonObject.getResponseCode().equals("999")) {
							// A null message gives the generic server error. Codes 471 and 472 use
							// 1066, which onActivityResult answers by opening the contact screen
							// and finishing.
							IpayError errorObject = objectMapper.fromJson(
									jsonObject.getResponseObject().toString(),
									IpayError.class);
							if (errorObject.getErrorMessage() == null) {
								showError(getString(R.string.error),
										getString(R.string.error_server),
										DialogType.ERROR,
										getString(R.string.close));
							} else {
								if(Objects.equals(errorObject.getErrorCode(), "472") || Objects.equals(errorObject.getErrorCode(), "471")){
									showErrorIfSessionActive(getString(R.string.error),
											errorObject.getErrorMessage(),
											DialogType.ERROR,
											1066,
											getString(R.string.close));
								} else {
									showError(getString(R.string.error),
											errorObject.getErrorMessage(),
											DialogType.ERROR,
											getString(R.string.close));
								}
							}
						}
						// The return skips the generic error below, which runs only for a non-200
						// status or an exception thrown while parsing or showing.
						showProgress(false);
						return;
					} catch (Exception e) {
					}
				}
				showError(getString(R.string.error),
						getString(R.string.error_server), DialogType.ERROR,
						getString(R.string.close));
				showProgress(false);
			}
		}, RequestPriority.NORMAL);
	}

	/**
	 * Sends newDeviceOtp, whose OTP the box-4 watcher has just set, to the session's verify URL.
	 */
	public void verifyNewDeviceOtp() {
		String url = AppContext.getPreferences().getNewDeviceOtpVerifyUrl(AppContext.getPreferences().getSessionKey());
		String deviceID = DeviceInfo.getDeviceId(this);
		showProgress(true);
		AppContext.getApiClient(this).send(newDeviceOtp, url, deviceID, new ResponseListener() {
			@Override
			public void onRequestComplete(String responseObject, int responseCode) {
				if (responseCode == HttpURLConnection.HTTP_OK) {
					try {
						JsonMapper objectMapper = new JsonMapper();
						IpayResponseObject jsonObject = objectMapper.fromJson(responseObject, IpayResponseObject.class);
						if (jsonObject.getResponseCode().equals("000")) {
							NewDeviceOTP newDeviceOTP = objectMapper.fromJson(
									jsonObject.getResponseObject().toString(),
									NewDeviceOTP.class);
							// Success uses 1065, which onActivityResult answers by opening the PIN
							// screen. A failure reports the server's remaining-attempt count
							// alongside the invalid-OTP text.
							if (newDeviceOTP.isSuccess()){
								showErrorIfSessionActive(getString(R.string.success),
										getString(R.string.newDeviceVerify_complete),
										DialogType.SUCCESS,
										1065,
										getString(R.string.err_continue));
							} else {
								String message = getString(R.string.invalid_otp) + " You have only " + newDeviceOTP.getRemainningAttempts() + " remaining attempt(s).";
								showError(getString(R.string.error),
										message,
										DialogType.ERROR,
										getString(R.string.close));
							}

						} else if (jsonObject.getResponseCode().equals("999")) {
							IpayError errorObject = objectMapper.fromJson(
									jsonObject.getResponseObject().toString(),
									IpayError.class);
							if (errorObject.getErrorMessage() == null) {
								showError(getString(R.string.error), getString(R.string.error_server),
										DialogType.ERROR,
										getString(R.string.close));
							} else {
								// The code check uses the same two codes as resendNewDeviceCode,
								// in the other order, and both lead to the 1066 contact-screen
								// path.
								if(Objects.equals(errorObject.getErrorCode(), "471") || Objects.equals(errorObject.getErrorCode(), "472")){
									showErrorIfSessionActive(getString(R.string.error),
											errorObject.getErrorMessage(),
											DialogType.ERROR,
											1066,
											getString(R.string.close));
								} else {
									showError(getString(R.string.error),
											errorObject.getErrorMessage(),
											DialogType.ERROR,
											getString(R.string.close));
								}
							}
						}
						showProgress(false);
						return;
					} catch (Exception e) {
					}
				}

				// Reached for a non-200 status or when any step in the try throws.
				showError(getString(R.string.error),
						getString(R.string.error_server), DialogType.ERROR,
						getString(R.string.close));

				showProgress(false);
			}
		}, RequestPriority.NORMAL);
	}

	/**
	 * 
	 * @param userName
	 *            User Name
	 * @param code
	 *            Sms Code
	 */
	public void verifyRegisterCode(String userName, final String code) {
		// Registration verify builds a fresh request from the arguments instead of using a request
		// object held in a field.
		RegisterVerifyRequest request = new RegisterVerifyRequest();
		request.setUserName(userName);
		request.setVerificationCode(code);
		String url = AppContext.getPreferences().getRegistrationOtpVerifyUrl();
		showProgress(true);
		AppContext.getApiClient(this).send(request, url,
				AppContext.getPreferences().getDeviceId(), new ResponseListener() {

					@Override
					public void onRequestComplete(String responseObject,
							int responseCode) {
						if (responseCode == HttpURLConnection.HTTP_OK) {
							try {
								JsonMapper objectMapper = new JsonMapper();
								IpayResponseObject jsonObject = objectMapper
										.fromJson(responseObject,
												IpayResponseObject.class);
								if (jsonObject.getResponseCode().equals("000")) {
									RegisterSuccessResponse authResponse = objectMapper
											.fromJson(jsonObject.getResponseObject()
													.toString(),
													RegisterSuccessResponse.class);
									// After the success dialog, the login screen opens 5000 ms
									// later whether or not the dialog has been dismissed, and this
									// screen then finishes.
									showError(getString(R.string.success), getString(R.string.register_complete), DialogType.SUCCESS,
											getString(R.string.err_continue));
									// The no-argument Handler binds to the calling thread's
									// looper, so it is created inside runOnUiThread to post onto
									// the main thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new Handler().postDelayed(new Runnable() {
												@Override
												public void run() {
													Intent intent = new Intent(ActRegisterSmsVerification.this, ActLogin.class);
													startActivity(intent);
													finish();
												}
											}, 5000);
										}
									});
								} else if (jsonObject.getResponseCode().equals(
										"999")) {
									// Error 112 opens the contact screen instead of a dialog. A
									// null message shows the verify-code error rather than the
									// server error used elsewhere.
									IpayError errorObject = objectMapper.fromJson(jsonObject
											.getResponseObject().toString(), IpayError.class);
                                    if(errorObject.getErrorMessage() != null) {
                                        if ("112".equals(errorObject.getErrorCode())) {
                                            openContactMethod("otp_verify_limit_exceed");
                                        } else {
                                            showError(getString(R.string.error),
                                                    errorObject.getErrorMessage(),
                                                    DialogType.ERROR,
                                                    getString(R.string.close));
                                        }
                                    }
                                    else{
                                        showError(getString(R.string.error),
                                                getString(R.string.error_verify_code),
                                                DialogType.ERROR,
                                                getString(R.string.close));
                                    }
								}
								showProgress(false);
								return;
							} catch (Exception e) {
							}
						}
						// Reached for a non-200 status or when parsing throws.
						showError(getString(R.string.error),
								getString(R.string.error_server), DialogType.ERROR,
								getString(R.string.close));

						showProgress(false);
					}
				}, RequestPriority.NORMAL);
	}

	/**
	 * Asks for a new registration code by sending only the username.
	 */
	public void resendRegisterCode() {
		ResendVerificationCode authenteRequest = new ResendVerificationCode();
		authenteRequest.setUsername(username);
		String url = AppContext.getPreferences().getRegistrationOtpResendUrl();
		showProgress(true);
		AppContext.getApiClient(this).send(authenteRequest, url,
				AppContext.getPreferences().getDeviceId(), new ResponseListener() {

					@Override
					public void onRequestComplete(String responseObject,
							int responseCode) {
						if (responseCode == HttpURLConnection.HTTP_OK) {
							try {
								JsonMapper objectMapper = new JsonMapper();
								IpayResponseObject jsonObject = objectMapper
										.fromJson(responseObject,
												IpayResponseObject.class);
								if (jsonObject.getResponseCode().equals("000")) {
									RegisterSuccessResponse resendCode = objectMapper
											.fromJson(jsonObject.getResponseObject()
													.toString(),
													RegisterSuccessResponse.class);
									// On success the text shown comes from the server's reply, not
									// from a string resource.
									showError(getString(R.string.success),
											resendCode.getMessage(),
											DialogType.SUCCESS,
											getString(R.string.err_continue));

								} else if(jsonObject.getResponseCode().equals("999")) {
									IpayError errorObject = objectMapper.fromJson(jsonObject
											.getResponseObject().toString(), IpayError.class);
									// Code 111 is checked before the message, so the contact
									// screen opens even when the error has no message.
									if ("111".equals(errorObject.getErrorCode())) {
										openContactMethod("otp_resend_limit_exceed");
									} else if (errorObject.getErrorMessage() != null){
										showError(getString(R.string.error),
												errorObject.getErrorMessage(), DialogType.ERROR,
												getString(R.string.close));
									} else {
                                        showError(getString(R.string.error),
                                                getString(R.string.error_server), DialogType.ERROR,
                                                getString(R.string.close));
                                    }
								}
								showProgress(false);
								return;
							} catch (Exception e) {
							}
						}
						showError(getString(R.string.error),
								getString(R.string.error_server), DialogType.ERROR,
								getString(R.string.close));

						showProgress(false);
					}
				}, RequestPriority.NORMAL);
	}

	public void resendSelfUnlockOtp() {
		// Uses the self-unlock resend URL, which is not built from the session key.
		String url = AppContext.getPreferences().getSelfUnlockOtpResendUrl();

		String deviceID = AppContext.getPreferences().getDeviceId();
		showProgress(true);
		AppContext.getApiClient(this).send(selfUnlockOtp, url, deviceID, new ResponseListener() {
			@Override
			public void onRequestComplete(String responseObject, int responseCode) {
				if (responseCode == HttpURLConnection.HTTP_OK) {
					try {
						JsonMapper objectMapper = new JsonMapper();
						IpayResponseObject jsonObject = objectMapper.fromJson(responseObject, IpayResponseObject.class);
						String message;
						if (jsonObject.getResponseCode().equals("000")) {
							SelfOtpVerificaion selfUnlockOTP = objectMapper.fromJson(
									jsonObject.getResponseObject().toString(),
									SelfOtpVerificaion.class);

							// The new id goes into selfOtpVerification, the body that
							// verifySelfUnlockOtp sends, not into selfUnlockOtp; a zero id ends
							// quietly with no dialog.
							if (selfUnlockOTP.getOtpVerificationId() == 0) {
								showProgress(false);
								return;
							} else {
								selfOtpVerification.setOtpVerificationId(selfUnlockOTP.getOtpVerificationId());
							}
							// This always uses the SMS-resent text, since self unlock has only an
							// SMS mode.
							message = getString(R.string.register_device_resent_sms) + " You have only " + selfUnlockOTP.getRemainningAttempts() + " remaining attempt(s).";
							showError(getString(R.string.success),
									message,
									DialogType.SUCCESS,
									getString(R.string.err_continue));
						} else if (jsonObject.getResponseCode().equals("999")) {
							IpayError errorObject = objectMapper.fromJson(
									jsonObject.getResponseObject().toString(),
									IpayError.class);
							if (errorObject.getErrorMessage() == null) {
								showError(getString(R.string.error),
										getString(R.string.error_server),
										DialogType.ERROR,
										getString(R.string.close));
							} else {
								// Only 479 uses the session-aware dialog with 1064, which
								// onActivityResult answers by opening the contact screen.
								if(Objects.equals(errorObject.getErrorCode(), "479")){
									showErrorIfSessionActive(getString(R.string.error),
											errorObject.getErrorMessage(),
											DialogType.ERROR,
											1064,
											getString(R.string.close));
								} else {
									showError(getString(R.string.error),
											errorObject.getErrorMessage(),
											DialogType.ERROR,
											getString(R.string.close));
								}
							}
						}
						showProgress(false);
						return;
					} catch (Exception e) {
					}
				}
				showError(getString(R.string.error),
						getString(R.string.error_server), DialogType.ERROR,
						getString(R.string.close));
				showProgress(false);
			}
		}, RequestPriority.NORMAL);
	}

	/**
	 * Posts selfOtpVerification, with the OTP just set by the box-4 watcher, and handles three
	 * reply-code cases on HTTP 200 plus a separate non-200 path.
	 */
	public void verifySelfUnlockOtp() {
		String url = AppContext.getPreferences().getSelfUnlockOtpVerifyUrl();
		String deviceID = AppContext.getPreferences().getDeviceId();
		showProgress(true);
		AppContext.getApiClient(this).send(selfOtpVerification, url, deviceID, new ResponseListener() {
			@Override
			public void onRequestComplete(String responseObject, int responseCode) {
				// Here the body is parsed before the status check, in its own try. Even
				// non-200 replies are read as an IpayResponseObject so their error code can be
				// inspected in the else branch.
				JsonMapper objectMapper = new JsonMapper();
				// Stays null if parsing fails. The 200 branch then throws inside its try and ends
				// at the generic error; the non-200 branch catches its own failure.
				IpayResponseObject jsonObject = null;
				try {
					jsonObject = objectMapper.fromJson(responseObject, IpayResponseObject.class);
				} catch (Exception e) {
				}

				String message;

				// On success, 1063 sends onActivityResult to the login screen. A failure reports
				// the remaining attempts from the reply.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					try {
						if (jsonObject.getResponseCode().equals("000")) {
							SelfOtpVerificaion selfUnlockOTP = objectMapper
									.fromJson(jsonObject.getResponseObject().toString(),
											SelfOtpVerificaion.class);
							if (selfUnlockOTP.isSuccess()) {
								showErrorIfSessionActive(
										getString(R.string.success),
										getString(R.string.selfUnlock_complete),
										DialogType.SUCCESS,
										1063,
										getString(R.string.err_continue));
							} else {
								message = getString(R.string.invalid_otp) + " You have only " + selfUnlockOTP.getRemainningAttempts() + " remaining attempt(s).";
								showError(getString(R.string.error),
										message,
										DialogType.ERROR,
										getString(R.string.close));
							}
						} else if (jsonObject.getResponseCode().equals("999")) {
							IpayError errorObject = objectMapper.fromJson(
									jsonObject.getResponseObject().toString(),
									IpayError.class);

							if (errorObject.getErrorMessage() == null) {
								showError(getString(R.string.error), getString(R.string.error_server),
										DialogType.ERROR,
										getString(R.string.close));
							} else {
								// Error 480 takes the 1064 path, the same one used by 479 in the
								// resend.
								if(Objects.equals(errorObject.getErrorCode(), "480")){
									showErrorIfSessionActive(getString(R.string.error),
											errorObject.getErrorMessage(),
											DialogType.ERROR,
											1064,
											getString(R.string.close));
								} else {
									showError(getString(R.string.error),
											errorObject.getErrorMessage(),
											DialogType.ERROR,
											getString(R.string.close));
								}
							}
						} else {
							// Covers any reply code other than "000" and "999". Errors 888 and 889
							// with a message call blockUser for the current username before
							// showing the message; any other error falls back to the OTP-PIN text
							// when the message is null.
							IpayError errorObject = objectMapper.fromJson(
									jsonObject.getResponseObject().toString(),
									IpayError.class);

							if (errorObject != null && errorObject.getErrorMessage() != null && (errorObject.getErrorCode().equals("888")||errorObject.getErrorCode().equals("889"))) {
								blockUser(username);
								showError(getString(R.string.error), errorObject.getErrorMessage(),
										DialogType.ERROR,
										getString(R.string.close));
							} else {
								if (errorObject.getErrorMessage() == null) {
									errorObject.setErrorMessage(getString(R.string.error_otp_pin_code));
								}

								showError(getString(R.string.error),
										errorObject.getErrorMessage(),
										DialogType.ERROR,
										getString(R.string.close));
							}
						}
						showProgress(false);
						return;
					} catch (Exception e) {
					}
					// Reached only when something in the try throws, because every path through
					// the try returns first.
					showError(getString(R.string.error),
							getString(R.string.error_server), DialogType.ERROR,
							getString(R.string.close));
				} else {
					// Stays null when the body or its inner object cannot be parsed, which leads
					// to the generic server error below.
					IpayError errorObject = null;
					try {
						errorObject = objectMapper.fromJson(jsonObject
								.getResponseObject().toString(), IpayError.class);
					} catch (Exception e) {
					}
                    // A 504 error code, compared without case, shows a connection dialog. 504 has
                    // no case in onActivityResult, so that dialog's result leaves this screen
                    // open.
                    if(errorObject != null && "504".equalsIgnoreCase(errorObject.getErrorCode())) {

                        showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
                    }
                    else {
                        if (errorObject != null && errorObject.getErrorMessage() != null) {
                            showError(getString(R.string.error),
                                    errorObject.getErrorMessage(), DialogType.ERROR,
                                    getString(R.string.close));
                        } else {
                            showError(getString(R.string.error),
                                    getString(R.string.error_server), DialogType.ERROR,
                                    getString(R.string.close));
                        }
                    }
				}
				showProgress(false);
			}
		}, RequestPriority.NORMAL);
	}

    /**
     * Routes results from the dialogs shown by this screen and from the PIN screen it starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1063 comes from a successful self unlock; the login screen opens and this screen
        // finishes at the bottom.
        if (requestCode == 1063) {
            Intent intent = new Intent(ActRegisterSmsVerification.this, ActLogin.class);
            startActivity(intent);
        } else if (requestCode == 1065) {
            // 1065 comes from a successful new-device verify. The PIN screen is started for result
            // 100 with no back button, and the early return keeps this screen alive until that
            // result arrives.
            Intent intent = new Intent(this, ActPin.class);
            intent.putExtra("hide_back", true);
            intent.putExtra("security_type", 100);
            startActivityForResult(intent, 100);
            return;
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            // A PIN result other than RESULT_OK falls through to the else and returns without
            // finishing.
            AppContext.getPreferences().setLogin(AppContext.getPreferences().getPendingLogin());
            openHomeOrPending();
        } else if (requestCode == 1066 || requestCode == 1064) {
            // The 1066 and 1064 paths both open the contact screen with the resend-limit key, even
            // when the failure came from a verify call.
            openContactMethod("otp_resend_limit_exceed");
        } else {
            // Unhandled request codes return here, so only the handled ones reach finish.
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only in the three OTP modes, so registration mode has nothing to
        // unregister.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first. Then, if the Intent was flagged as a new-device
        // message or mail, only finish is called; every other launch opens the main screen.
        super.onBackPressed();
        if(getIntent().getBooleanExtra("isNewDeviceVerificationMsg", false) || getIntent().getBooleanExtra("isNewDeviceVerificationMail", false)) {
            finish();
        } else {
            openMainScreen();
        }
    }

}
