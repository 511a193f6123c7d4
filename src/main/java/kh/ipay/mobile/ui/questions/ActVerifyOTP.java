/*
 * Collects a four-digit one-time code in four single-character fields and either sends it for
 * checking in the forgotten-password flow or asks for a new code. Focus moves forward when each of
 * the first three fields gets a character, and moves back on delete from the last three. The
 * username, phone and document details arrive as intent extras and are reused by both requests.
 * Each request disables its own button and shows progress until its response listener runs. A
 * verified code is passed on to ActNewPassword together with the username.
 */
package kh.ipay.mobile.ui.questions;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import dialog.DialogType;
import network.RequestPriority;
import json.JsonMapper;

import kh.ipay.mobile.AppServices;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.forgetpassword.EmailPhoneNoVerifyRequest;
import kh.ipay.mobile.models.forgetpassword.OTPVerifyRequest;
import kh.ipay.mobile.models.forgetpassword.VerifyResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import api.ResponseListener;

public class ActVerifyOTP extends ActCommon {

	/**
	 * Read in this order, the four fields form the code sent by verifyOtp.
	 */
	EditText firstDigit, secondDigit, thirdDigit, fourthDigit;
	Button verifyButton, resendButton;
	/**
	 * Filled from intent extras in onCreate; any extra that is missing stays null.
	 */
	String username, phone, email, doc, docNo;
	
	/**
	 * Attached to each of the first three fields, so that filling a field moves the cursor to the
	 * one after it.
	 */
	class DigitWatcher implements TextWatcher {
		
		EditText current, next;
		
		public DigitWatcher(EditText current, EditText next) {
			this.current = current;
			this.next = next;
		}
		
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Checks the field's whole text rather than the change itself, so focus jumps only
			// when the field holds exactly one character; a field holding two characters keeps
			// focus.
			if (this.current.getEditableText().toString().length() == 1) {
				this.next.requestFocus();
			}
		}
	}
	
	/**
	 * Attached to the last three fields, so that delete can step back into the previous field once
	 * the current one is empty.
	 */
	class BackspaceKeyListener implements OnKeyListener {
		
		EditText previous, current;
		
		public BackspaceKeyListener(EditText previous, EditText current) {
			this.previous = previous;
			this.current = current;
		}
		
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only a key-down delete is handled; key-up events and other keys return false, so the
			// field processes them normally.
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
				// A non-empty field is cleared first; an empty field passes the delete to the
				// previous field, clearing it and moving focus there. Returning true consumes the
				// key, so the field's own deletion does not also run.
				if (this.current.getEditableText().toString().length() > 0) {
					this.current.setText("");
				} else {
					this.previous.requestFocus();
					this.previous.setText("");
				}
				return true;
			}
			return false;
		}
	}
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupActionBar(getResources().getString(
				R.string.forgot_password), R.drawable.back, true, 0, false);

		// Keeps the soft keyboard hidden when the screen first opens; it is set before
		// setContentView.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.act_verify_otp);
		hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_verify_otp));
		
		firstDigit = (EditText) findViewById(R.id.etNum1);
		secondDigit = (EditText) findViewById(R.id.etNum2);
		thirdDigit = (EditText) findViewById(R.id.etNum3);
		fourthDigit = (EditText) findViewById(R.id.etNum4);
		verifyButton = (Button) findViewById(R.id.btnVerify);
		resendButton = (Button) findViewById(R.id.btnResend);
		
		//get data from previous screen
		username = getIntent().getStringExtra("username");
		phone = getIntent().getStringExtra("phone");
		email = getIntent().getStringExtra("email");
		doc = getIntent().getStringExtra("doc");
		docNo = getIntent().getStringExtra("doc_no");

		//move to next when a digit is entered
		firstDigit.addTextChangedListener(new DigitWatcher(firstDigit, secondDigit));
		secondDigit.addTextChangedListener(new DigitWatcher(secondDigit, thirdDigit));
		thirdDigit.addTextChangedListener(new DigitWatcher(thirdDigit, fourthDigit));
		
		//move to previous when backspace is pressed
		secondDigit.setOnKeyListener(new BackspaceKeyListener(firstDigit, secondDigit));
		thirdDigit.setOnKeyListener(new BackspaceKeyListener(secondDigit, thirdDigit));
		fourthDigit.setOnKeyListener(new BackspaceKeyListener(thirdDigit, fourthDigit));
		
		//set up button listeners
		verifyButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Empty fields add nothing, so the joined length shows how many characters were
				// entered.
				String code = firstDigit.getText().toString() + secondDigit.getText().toString() + 
						thirdDigit.getText().toString() + fourthDigit.getText().toString();
				
				// For example, "1", "2", "", "" joins to "12", which has length 2 and shows the
				// incomplete-code error; four empty fields give length 0 and show the
				// required-code message.
				if (code.length() == 4) {
					verifyOtp(code);
				} else if (code.length() == 0) {
					showError(getString(R.string.error), getResources().getString(R.string.verification_code_required), 
							DialogType.ERROR, getString(R.string.close));
				} else {
					showError(getString(R.string.error), getResources().getString(R.string.verification_code_incomplete), 
							DialogType.ERROR, getString(R.string.close));
				}
			}
		});
		
		resendButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				resendOtp();
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Closes the screen only for the left action-bar icon, but returns true for any view.
	 */
	public boolean actionBarClick(View v) {
		if (v.getId() == R.id.ivActionBarLeft) {
			finish();
		}

		return true;
	}
	
	/**
	 * Asks the server to send a new code, using the same username, phone and document number that
	 * the previous screen verified. The resend button stays disabled until the response listener
	 * runs.
	 */
	public void resendOtp() {
		
		String resendOtpUrl = AppServices.getPrefs().getOtpResendUrl();
		String noLoginToken = AppServices.getPrefs().getSck();
		
		EmailPhoneNoVerifyRequest eprv = new EmailPhoneNoVerifyRequest();
		eprv.setUsername(username);
		eprv.setPhone(phone);
		// A null or non-NID document type sends docNo as a passport number.
		if ("NID".equalsIgnoreCase(doc))
			eprv.setNid(docNo);
		else
			eprv.setPassport(docNo);
		
		// Disabling the button blocks duplicate requests; every path through the listener enables
		// it again.
		resendButton.setEnabled(false);
		showProgress(true);
		
		AppServices.getApiClient(ActVerifyOTP.this).send(eprv, resendOtpUrl, noLoginToken, new ResponseListener() {
			@Override
			public void onRequestComplete(String responseJson, int statusCode) {
				if (statusCode == 200) {
					try {
						IpayResponseObject response = new JsonMapper().fromJson(responseJson, IpayResponseObject.class);
						
						// A "000" response shows the server's message in a success dialog.
						if (response.getResponseCode().equals("000")) {
							VerifyResponse verifyResponse = new JsonMapper().fromJson(response.getResponseObject().toString(), VerifyResponse.class);
							
							showError(getString(R.string.success), verifyResponse.getMessage(), DialogType.SUCCESS, 
									getString(R.string.err_continue));
							
						}  else if (response.getResponseCode().equals("999")) {
							IpayError ipayError = new JsonMapper().fromJson(response.getResponseObject().toString(), IpayError.class);
							
							if (ipayError.getErrorMessage() != null) {
								// Error code 223 opens the contact screen instead of showing a
								// dialog.
								if (ipayError.getErrorCode().equals("223")) {
									openContactMethod("otp_resend_limit_exceed");
								} else {
									showError(getString(R.string.error), ipayError.getErrorMessage(), 
											DialogType.ERROR, getString(R.string.close));
								}					
							} else {
								// If the server supplies no message, a local fallback text is
								// shown.
								showError(getString(R.string.error), getString(R.string.error_verify_code),
										DialogType.ERROR, getString(R.string.close));
							}
						}
						
						// Reached for "000", for "999", and for any other code. Other codes show
						// no dialog but still restore the progress indicator and the button.
						showProgress(false);
						resendButton.setEnabled(true);
						return;
					} catch (Exception ex) {
					}
				}

				// Reached for any status other than 200, and for any exception inside the try,
				// such as a failed parse or a null field, because the catch block is empty.
				showError(getString(R.string.error), getString(R.string.error_server), 
						DialogType.ERROR, getString(R.string.close));
				showProgress(false);
				resendButton.setEnabled(true);
			}
		}, RequestPriority.NORMAL);
	}
	
	/**
	 * Sends the username and the four-character code for checking. On success it replaces this
	 * screen with ActNewPassword. The verify button stays disabled until the response listener
	 * runs.
	 */
	public void verifyOtp(final String code) {
		
		String verifyOtpUrl = AppServices.getPrefs().getOtpVerifyUrl();
		String noLoginToken = AppServices.getPrefs().getSck();
		
		OTPVerifyRequest otpr = new OTPVerifyRequest();
		otpr.setUsername(username);
		otpr.setOtp(code);
		verifyButton.setEnabled(false);
		showProgress(true);
		AppServices.getApiClient(ActVerifyOTP.this).send(otpr, verifyOtpUrl, noLoginToken, new ResponseListener() {
			@Override
			public void onRequestComplete(String responseJson, int statusCode) {
				if (statusCode == 200) {
					try {
						IpayResponseObject response = new JsonMapper().fromJson(responseJson, IpayResponseObject.class);
						// The body is parsed as a VerifyResponse before the response code is
						// checked; if that parse throws, even a "999" reply ends in the generic
						// server error.
						VerifyResponse verifyResponse = new JsonMapper().fromJson(response.getResponseObject().toString(), VerifyResponse.class);
						IpayError ipayError;
						
						if (response.getResponseCode().equals("000")) {
							
							// The status string is compared with "true" regardless of case. Any
							// other value shows the server's message as an error.
							if (verifyResponse.getStatus().equalsIgnoreCase("true")) {
								Intent intent = new Intent(ActVerifyOTP.this, ActNewPassword.class);
								intent.putExtra("username", username);
								intent.putExtra("otp", code);
								startActivity(intent);
								// Finishing this screen means going back from the new-password
								// screen does not return here.
								finish();
							} else {
								// The IpayError here only carries the message into showError.
								ipayError = new IpayError();
								ipayError.setErrorCode("999");
								ipayError.setErrorMessage(verifyResponse.getMessage());
								showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
							}
							
						}  else if (response.getResponseCode().equals("999")) {
							ipayError = new JsonMapper().fromJson(response.getResponseObject().toString(), IpayError.class);
							
							if (ipayError.getErrorMessage() != null) {
								// Error code 224 opens the contact screen instead of showing a
								// dialog.
								if (ipayError.getErrorCode().equals("224")) {
									openContactMethod("otp_verify_limit_exceed");
								} else {
									showError(getString(R.string.error), ipayError.getErrorMessage(), 
											DialogType.ERROR, getString(R.string.close));
								}					
							} else {
								showError(getString(R.string.error), getString(R.string.error_verify_code),
										DialogType.ERROR, getString(R.string.close));
							}
						}
						
						showProgress(false);
						verifyButton.setEnabled(true);
						return;
					} catch (Exception ex) {
					}
				}

				showError(getString(R.string.error), getString(R.string.error_server), 
						DialogType.ERROR, getString(R.string.close));
				showProgress(false);
				verifyButton.setEnabled(true);
			}
		}, RequestPriority.NORMAL);
	}
}
