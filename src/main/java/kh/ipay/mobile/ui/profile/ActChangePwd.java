/*
 * Lets the signed-in user change their password on a form that shows their username and rates the
 * new password as it is typed. Tapping update checks the fields in a fixed order and stops at the
 * first problem, showing one field error per tap. Only when every check passes does changePassword
 * send the old and new password with the device id. A "000" response code shows a success dialog
 * and then logs the session out. Any other outcome shows an error dialog.
 */
package kh.ipay.mobile.ui.profile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import java.net.HttpURLConnection;

import network.RequestPriority;

import kh.ipay.mobile.AppContext;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.profile.PasswordChangeRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import api.ResponseListener;

/**
 * Screen that collects the old, new and confirmed password and submits them to the server.
 */
public class ActChangePwd extends ActCommon {

	/**
	 * Each view field is bound in onCreate and must not be read before it runs.
	 */
	EditText usernameField;
	EditText oldPasswordField;
	EditText newPasswordField;
	EditText confirmPasswordField;
	TextView strengthText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar(getResources().getString(R.string.change_password), R.drawable.back, true, 0, false);
		setContentView(R.layout.act_change_pwd);
		hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_change_password));

		usernameField = (EditText) findViewById(R.id.etUsername);
		newPasswordField = (EditText) findViewById(R.id.etPassword);
		confirmPasswordField = (EditText) findViewById(R.id.etConfPassword);
		oldPasswordField=(EditText) findViewById(R.id.etOldPassword);
		strengthText = (TextView) findViewById(R.id.tvStrength);

		oldPasswordField.setTypeface(Typeface.SANS_SERIF);
		newPasswordField.setTypeface(Typeface.SANS_SERIF);
		confirmPasswordField.setTypeface(Typeface.SANS_SERIF);

		// The username field is for display only: the request takes the username from settings,
		// not from this field's text.
		usernameField.setText(AppContext.getSettings().getUsername());

		// The strength label is recomputed after every edit of the new password.
		newPasswordField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// The result is matched against fixed labels; any other value leaves the label's
				// text and colour as they were.
				String passwordStength = checkPasswordStrength(newPasswordField.getText().toString());
				if (passwordStength.equals("too_short")) {					
					// Only the too_short branch changes visibility: an empty field hides the
					// label, and a non-empty short one shows it. The other branches change only
					// its text and colour.
					if (newPasswordField.getText().length() == 0) {
						strengthText.setVisibility(View.INVISIBLE);
					} else {
						strengthText.setVisibility(View.VISIBLE);
						strengthText.setText(getString(R.string.too_short));
						strengthText.setTextColor(getResources().getColor(R.color.pw_invalid));
					}
				} else if (passwordStength.equals("invalid")) {
					strengthText.setText(getString(R.string.invalid));
					strengthText.setTextColor(getResources().getColor(R.color.pw_invalid));
				} else if (passwordStength.equals("week")) {
					strengthText.setText(getString(R.string.weak));
					strengthText.setTextColor(getResources().getColor(R.color.pw_weak));
				} else if (passwordStength.equals("good")) {
					strengthText.setText(getString(R.string.good));
					strengthText.setTextColor(getResources().getColor(R.color.pw_good));
				} else if (passwordStength.equals("strong")) {
					strengthText.setText(getString(R.string.strong));
					strengthText.setTextColor(getResources().getColor(R.color.pw_strong));
				}
			}

			

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

	}

	/**
	 * Always reports the click as handled; only the left action-bar icon does anything here.
	 */
	public boolean actionBarClick(View v) {
		int i = v.getId();
		if (i == R.id.ivActionBarLeft) {
			finish();
		}
		return true;
	}

	/**
	 * The else-if chain stops at the first failing check, so at most one field gets focus and an
	 * error. For example, a filled old password and a new one rated too_short puts the error on
	 * the new-password field and sends no request.
	 */
	public void clickUpdate(View v) {
		String oldPassword=this.oldPasswordField.getText().toString();
		String newPasword = this.newPasswordField.getText().toString();
		String confirmPassword = this.confirmPasswordField.getText().toString();
		
		boolean hasInvalidInput = false;

		if (TextUtils.isEmpty(oldPassword)) {
			hasInvalidInput = true;
			this.oldPasswordField.requestFocus();
			this.oldPasswordField.setError(getString(R.string.old_pwd_required));
		} else if (TextUtils.isEmpty(newPasword)) {
			hasInvalidInput = true;
			this.newPasswordField.requestFocus();
			this.newPasswordField.setError(getString(R.string.new_pwd_required));
		} else if (checkPasswordStrength(newPasword).equals("too_short")) {
			hasInvalidInput = true;
			newPasswordField.requestFocus();	
			newPasswordField.setError(getString(R.string.pw_too_short));
		} else if (checkPasswordStrength(newPasword).equals("invalid")) {
			hasInvalidInput = true;
			newPasswordField.requestFocus();
			newPasswordField.setError(getString(R.string.pw_invalid));
		} else if (TextUtils.isEmpty(confirmPassword)) {
			hasInvalidInput = true;
			this.confirmPasswordField.requestFocus();
			this.confirmPasswordField.setError(getString(R.string.confirm_password_empty));
		} else if (!newPasword.equals(confirmPassword)) {
			hasInvalidInput = true;
			confirmPasswordField.requestFocus();
			confirmPasswordField.setError(getString(R.string.confirm_password_error));
		}

		if (!hasInvalidInput) {
			this.changePassword(oldPassword,newPasword);
		}
	}
	
	/**
	 * Builds the request, shows progress and sends it; the listener hides progress before any
	 * dialog.
	 */
	private void changePassword(String oldPassword,String newPassword) {
		
		// The URL is the customers URL, the customer id and the password path joined as text.
		String passwordChangeUrl = AppContext.getSettings().getUserUrl() + AppContext.getSettings().getCustomerId() + AppContext.getSettings().getPasswordPath();
		// The device id goes with the request so the server can tell which device sent it.
		String deviceId = DeviceInfo.getDeviceId(this);

		try {
			PasswordChangeRequest passwordChangeRequest = new PasswordChangeRequest();
			passwordChangeRequest.setUsername(AppContext.getSettings().getUsername());
			passwordChangeRequest.setOldPassword(oldPassword);
			passwordChangeRequest.setNewPassword(newPassword);
			showProgress(true);
			AppContext.getApiClient(this).sendRequestWithPriority(passwordChangeRequest, passwordChangeUrl, deviceId, new ResponseListener() {
						@Override
						public void onRequestComplete(String data, int status) {
							// Progress is hidden first, whatever the status, so a following dialog
							// is not covered.
							showProgress(false);
							if (status == HttpURLConnection.HTTP_OK) {
								JsonMapper jsonMapper = new JsonMapper();
								IpayResponseObject ipayResponseObject = jsonMapper.fromJson(data,IpayResponseObject.class);
								// "000" is the only code treated as success; the session is ended
								// right after the success dialog is requested.
								if (ipayResponseObject.getResponseCode().equals("000")) {
									showError(getString(R.string.success),getString(R.string.password_change_success),DialogType.SUCCESS,getString(R.string.err_continue));
									logoutSession();
								} else {
									// For any other code the response object is parsed as an
									// error. Code 504 is shown as a connection problem, and only
									// if the session is still active.
									IpayError ipayError = jsonMapper.fromJson(ipayResponseObject.getResponseObject().toString(),IpayError.class);
									if (ipayError.getErrorCode().equalsIgnoreCase("504")) {
										showErrorIfSessionActive(getString(R.string.oops),getString(R.string.error_internet_connection),DialogType.CONNECTION,504,getString(R.string.close));
									} else {
										// The server's own message is preferred; the generic
										// update error is used only when it is null.
										if (ipayError.getErrorMessage() != null) {
											showError(getString(R.string.error),ipayError.getErrorMessage(),DialogType.ERROR,getString(R.string.close));
										} else {
											showError(getString(R.string.error),getString(R.string.password_update_err),DialogType.ERROR,getString(R.string.close));
										}
									}
								}
							} else {
								// Any HTTP status other than 200 gets the generic server error,
								// without reading the body.
								showError(getString(R.string.error),getString(R.string.error_server),DialogType.ERROR,getString(R.string.close));
							}
						}
					},RequestPriority.NORMAL);
		} catch (Exception e) {
			// Covers exceptions raised while building or sending the request.
			showError(getString(R.string.error),getString(R.string.error_server),DialogType.ERROR,getString(R.string.close));
		}
	}

}
