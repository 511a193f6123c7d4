/*
 * Asks the user to type their phone number and document number, checks them locally, and sends
 * them with the username to request a one-time code in the forgotten-password flow. The username
 * and document type come from intent extras. The expected phone and document values are shown only
 * as hints. On success it opens ActVerifyOTP with the extras that screen reads, then finishes
 * itself. Server error codes either open a contact screen or show a dialog.
 */
package kh.ipay.mobile.ui.questions;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import json.JsonMapper;

import dialog.DialogType;
import network.RequestPriority;

import kh.ipay.mobile.AppServices;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.forgetpassword.EmailPhoneNoVerifyRequest;
import kh.ipay.mobile.models.forgetpassword.VerifyResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import api.ResponseListener;

public class ActVerifyUser extends ActCommon {

	EditText docNumberInput, phoneNo;
	Button sendButton;
	/**
	 * Set only when all four expected extras are present; otherwise both stay null.
	 */
	String username, docType;
	
	/**
	 * Checks the fields in a fixed order and stops at the first failure, which gets focus and an
	 * inline error. For example, an empty phone field is flagged even if the document field is
	 * also empty.
	 */
	private boolean validateInput() {
		if (phoneNo.getText().length() == 0) {
			phoneNo.requestFocus();
			phoneNo
					.setError(getString(R.string.mobile_required));
			return false;
		} else if (phoneNo.getText().length() < 8 || phoneNo.getText().length() > 12) {
			phoneNo.requestFocus();
			phoneNo
					.setError(getString(R.string.error_invalid_mobile));
			return false;
		} else if (docNumberInput.getText().length() == 0) {
			docNumberInput.requestFocus();
			docNumberInput
					.setError(getString(R.string.please_enter_your_nid_passport_no));
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Builds the request from the typed values, not from the hints. The send button stays disabled
	 * until the response listener runs.
	 */
	private void requestOtp() {
		
		String verifyUserUrl = AppServices.getPrefs().getVerifyUserUrl();
		String noLoginToken = AppServices.getPrefs().getSck();
		
		EmailPhoneNoVerifyRequest eprv = new EmailPhoneNoVerifyRequest();
		eprv.setUsername(username);
		eprv.setPhone(phoneNo.getText().toString());
		// A null or non-NID document type sends the number as a passport.
		if ("NID".equalsIgnoreCase(docType))
			eprv.setNid(docNumberInput.getText().toString());
		else
			eprv.setPassport(docNumberInput.getText().toString());
		
		sendButton.setEnabled(false);
		showProgress(true);
		
		AppServices.getApiClient(ActVerifyUser.this).send(eprv, verifyUserUrl, noLoginToken, new ResponseListener() {
			@Override
			public void onRequestComplete(String responseJson, int statusCode) {
				if (statusCode == 200) {
					try {
						IpayResponseObject response = new JsonMapper().fromJson(responseJson, IpayResponseObject.class);
						// The body is parsed as a VerifyResponse before the code is checked; a
						// parse failure ends in the generic server error below.
						VerifyResponse verifyResponse = new JsonMapper().fromJson(response.getResponseObject().toString(), VerifyResponse.class);
						IpayError ipayError;
						
						if (response.getResponseCode().equals("000")) {
							
							// Hands on the typed phone and document number, which ActVerifyOTP
							// reuses when it asks for a new code.
							if (verifyResponse.getStatus().equalsIgnoreCase("true")) {
								Intent intent = new Intent(ActVerifyUser.this, ActVerifyOTP.class);
								intent.putExtra("username", username);
								intent.putExtra("phone", phoneNo.getText().toString());
								intent.putExtra("doc", docType);
								intent.putExtra("doc_no", docNumberInput.getText().toString());
								startActivity(intent);
								finish();
							} else {
								ipayError = new IpayError();
								ipayError.setErrorCode("999");
								ipayError.setErrorMessage(verifyResponse.getMessage());
								showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR, getString(R.string.close));
							}
							
						}  else if (response.getResponseCode().equals("999")) {
							ipayError = new JsonMapper().fromJson(response.getResponseObject().toString(), IpayError.class);
							
							if (ipayError.getErrorMessage() != null) {
								// Error codes 223, 224 and 225 each open the contact screen with
								// their own key; any other code shows the server's message.
								if (ipayError.getErrorCode().equals("223")) {
									openContactMethod("otp_resend_limit_exceed");
								} else if (ipayError.getErrorCode().equals("224")) {
									openContactMethod("otp_verify_limit_exceed");
								} else if (ipayError.getErrorCode().equals("225")) {
									openContactMethod("credential_verify_limit_exceed");
								} else {
									showError(getString(R.string.error), ipayError.getErrorMessage(), 
											DialogType.ERROR, getString(R.string.close));
								}					
							} else {
								showError(getString(R.string.error), getString(R.string.error_verify_code),
										DialogType.ERROR, getString(R.string.close));
							}
						}
						
						// Restores the progress indicator and the button for every response code,
						// including codes that show nothing.
						showProgress(false);
						sendButton.setEnabled(true);
						return;
					} catch (Exception ex) {
					}
				}

				// Reached for any status other than 200, and for any exception inside the try,
				// because the catch block is empty.
				showError(getString(R.string.error), getString(R.string.error_server), 
						DialogType.ERROR, getString(R.string.close));
				showProgress(false);
				sendButton.setEnabled(true);
			}
		}, RequestPriority.NORMAL);
	}

	public boolean actionBarClick(View v) {
		if (v.getId() == R.id.ivActionBarLeft) {
			finish();
		}

		return true;
	}
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupActionBar(getResources().getString(
				R.string.forgot_password), R.drawable.back, true, 0, false);
		setContentView(R.layout.act_verify_user);
		hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_verify_user));
		
		
		docNumberInput = (EditText) findViewById(R.id.etEmail);
		phoneNo = (EditText) findViewById(R.id.etPhoneNo);
		
		sendButton = (Button) findViewById(R.id.btnSend);
		
		//get data from previous screen
		if(getIntent().hasExtra("username") && getIntent().hasExtra("phone") && getIntent().hasExtra("doc_no") && getIntent().hasExtra("doc")) {
			username = getIntent().getStringExtra("username");
			String phone = getIntent().getStringExtra("phone");
			docType = getIntent().getStringExtra("doc");
			String doc = getIntent().getStringExtra("doc_no");
			// Shown as hints only, so the user must type the values that requestOtp reads.
			phoneNo.setHint(phone);
			docNumberInput.setHint(doc);
		}

		//set up button listeners
		sendButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The request is sent only after local validation passes.
				if (validateInput()) {
					requestOtp();
				}
			}
		});
	}
}
