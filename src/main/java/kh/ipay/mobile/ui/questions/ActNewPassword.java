/*
 * Lets the user set a new password using a username and one-time code taken from the launching
 * Intent. onCreate wires the update button to submitForm, which checks both fields and, if they
 * pass, hands the password to resetPassword. resetPassword sends the request and turns the
 * Gson-decoded reply into a success or error dialog. The dialogs report back through
 * onActivityResult: request code 1 opens the main screen and 504 closes this screen. A text
 * watcher updates a strength label on every edit of the first field.
 */
package kh.ipay.mobile.ui.questions;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import dialog.DialogType;

import network.RequestPriority;

import kh.ipay.mobile.AppServices;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.questions.ForgotPasswordRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import api.ResponseListener;

public class ActNewPassword extends ActCommon {

	/**
	 * Read from the "username" Intent extra in onCreate and sent unchanged in the request; null if
	 * the extra is absent.
	 */
	private String username;

	/**
	 * Read from the "otp" Intent extra in onCreate and sent as the confirmation code.
	 */
	private String otp;

	EditText passwordField;

	EditText confirmPasswordField;

	Button updateButton;

	TextView strengthView;

	/**
	 * Requires more than five characters: "abcde" fails and "abcdef" passes.
	 */
	private boolean isLongEnough(String str) {
		return str.length() > 5;
	}

	/**
	 * Checks run in order and stop at the first failure, so only one error shows at a time. An
	 * empty password gets the "required" message rather than the length message. The two
	 * confirmation errors also move focus to the second field.
	 */
	public void submitForm() {
		String newPassword = passwordField.getText().toString();
		String confPassword = confirmPasswordField.getText().toString();
		if (newPassword.isEmpty()) {
			passwordField.setError(getString(R.string.new_pwd_required));
		} else if (!isLongEnough(newPassword)) {
			passwordField.setError(getString(R.string.error_invalid_password));
		} else if (confPassword.isEmpty()) {
			confirmPasswordField.requestFocus();
			confirmPasswordField.setError(getString(R.string.confirm_password_empty));
		} else if (!newPassword.equals(confPassword)) {
			confirmPasswordField.requestFocus();
			confirmPasswordField.setError(getString(R.string.confirm_password_error));
		} else {
			resetPassword(newPassword);
		}
	}

	/**
	 * Disables the update button before sending so repeated taps cannot queue duplicate requests;
	 * the listener re-enables it and hides progress as its last steps.
	 */
	public void resetPassword(final String newPassword) {
		ForgotPasswordRequest forgotPwdRequest = new ForgotPasswordRequest();
		forgotPwdRequest.setUsername(username);
		forgotPwdRequest.setConfirmationCode(otp);
		forgotPwdRequest.setNewPassword(newPassword);
		String forgotPasswordUrl = AppServices.getSession().getForgotPasswordUrl();
		updateButton.setEnabled(false);
		showProgress(true);
		String deviceId = AppServices.getSession().getDeviceId();
		AppServices.getApiClient(this).forgotPassword(forgotPwdRequest, forgotPasswordUrl, deviceId, new ResponseListener() {
			@Override
			public void onRequestComplete(String response, int statusCode) {
				// Only HTTP 200 bodies are decoded; any other status shows the generic server
				// error.
				if (statusCode == 200) {
					Gson mapper = new Gson();
					IpayResponseObject ipayResponse = mapper.fromJson(response, IpayResponseObject.class);
					// Response code "000" means success; the dialog carries successRequestCode so
					// dismissing it reaches onActivityResult.
					if (ipayResponse.getResponseCode().equals("000")) {
						showErrorIfSessionActive(getString(R.string.success),
								getString(R.string.password_change_success), DialogType.SUCCESS, successRequestCode,
								getString(R.string.err_continue));
					} else {
						// On failure the response object is re-serialized with toString and parsed
						// again as an IpayError.
						String responseText = ipayResponse.getResponseObject().toString();
						IpayError ipayError = mapper.fromJson(responseText, IpayError.class);
						// Error code 504 shows a connection dialog with request code 504, which
						// onActivityResult turns into finish(); otherwise the server's message is
						// shown if present, else a generic one.
						if ("504".equalsIgnoreCase(ipayError.getErrorCode()))
							showErrorIfSessionActive(getString(R.string.oops),
									getString(R.string.error_internet_connection), DialogType.CONNECTION, 504,
									getString(R.string.close));
						else if (ipayError.getErrorMessage() != null) {
							showError(getString(R.string.error), ipayError.getErrorMessage(), DialogType.ERROR,
									getString(R.string.close));
						} else {
							showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
									getString(R.string.close));
						}
					}
				} else {
					showError(getString(R.string.error), getString(R.string.error_server), DialogType.ERROR,
							getString(R.string.close));
				}
				showProgress(false);
				updateButton.setEnabled(true);
			}
		}, RequestPriority.NORMAL);
	}

	/**
	 * Request code of the success dialog, matched in onActivityResult.
	 */
	protected int successRequestCode = 1;

	/**
	 * Only the left action-bar icon closes the screen; true is returned for every view.
	 */
	public boolean actionBarClick(View view) {
		if (view.getId() == R.id.ivActionBarLeft) {
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes other than 1 and 504 are ignored.
		if (requestCode == successRequestCode) {
			openMainScreen();
		} else if (requestCode == 504) {
			// 504 is the request code of the connection error dialog
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar(getResources().getString(R.string.new_password), R.drawable.back, true, 0, false);
		setContentView(R.layout.act_new_password);
		hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_new_password));

		passwordField = (EditText) findViewById(R.id.etPassword);
		confirmPasswordField = (EditText) findViewById(R.id.etConfPassword);
		updateButton = (Button) findViewById(R.id.btnUpdatePwd);
		strengthView = (TextView) findViewById(R.id.tvStrength);
		passwordField.setTypeface(Typeface.SANS_SERIF);
		confirmPasswordField.setTypeface(Typeface.SANS_SERIF);

		username = getIntent().getStringExtra("username");
		otp = getIntent().getStringExtra("otp");

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitForm();
			}
		});

		passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The strength is recomputed from the whole current text on each change.
				String passwordStrength = checkPasswordStrength(passwordField.getText().toString());
				// Only "too_short" changes visibility: empty text hides the label and other short
				// text shows it. The other states change just text and colour, relying on the
				// label already being visible. Values not listed leave the label as it was.
				if (passwordStrength.equals("too_short")) {
					if (passwordField.getText().length() == 0) {
						strengthView.setVisibility(View.INVISIBLE);
					} else {
						strengthView.setVisibility(View.VISIBLE);
						strengthView.setText(getString(R.string.too_short));
						strengthView.setTextColor(getResources().getColor(R.color.pw_invalid));
					}
				} else if (passwordStrength.equals("invalid")) {
					strengthView.setText(getString(R.string.invalid));
					strengthView.setTextColor(getResources().getColor(R.color.pw_invalid));
				} else if (passwordStrength.equals("week")) {
					strengthView.setText(getString(R.string.weak));
					strengthView.setTextColor(getResources().getColor(R.color.pw_weak));
				} else if (passwordStrength.equals("good")) {
					strengthView.setText(getString(R.string.good));
					strengthView.setTextColor(getResources().getColor(R.color.pw_good));
				} else if (passwordStrength.equals("strong")) {
					strengthView.setText(getString(R.string.strong));
					strengthView.setTextColor(getResources().getColor(R.color.pw_strong));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}
}
