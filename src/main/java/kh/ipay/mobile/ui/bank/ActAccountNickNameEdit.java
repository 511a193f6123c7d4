/*
 * Lets the user rename a bank account: the current name and the account id come from the launching
 * Intent's "account_name" and "account_id" extras. On Save the input is checked, then sent as a
 * BankAccountName nickname to the account's bankAccounts path. An HTTP 200 reply carrying response
 * code "000" shows a success dialog and closes the screen. Other replies are parsed into an
 * IpayError to pick which dialog to show. The progress indicator is turned on before the request
 * and turned off in every reply branch.
 */
package kh.ipay.mobile.ui.bank;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import device.DeviceInfo;

import format.NameFormatter;

import dialog.DialogType;

import network.RequestPriority;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.profile.BankAccountName;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import api.ResponseListener;

public class ActAccountNickNameEdit extends ActCommon{
	TextView accountNameInput;
	String accountName;
	Button saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_account_nick_name_edit);
		accountNameInput = (TextView) findViewById(R.id.etAccountName);
		saveButton = (Button) findViewById(R.id.btnSave);
		hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_edit_account_name));
		setupActionBar(getResources().getString(R.string.my_accounts), R.drawable.back, true, 0, false);
		//getting current account name
		final Intent intent = getIntent();
		accountName = intent.getStringExtra("account_name");
		
		// The current name is shown only as a hint, and only when the NameFormatter-formatted name
		// is non-empty, so the user types the new name from scratch.
		if (!TextUtils.isEmpty(NameFormatter.format(intent.getStringExtra("account_name")))) {
			accountNameInput.setHint(intent.getStringExtra("account_name"));
		}
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Emptiness is judged on the formatted text, but the raw text is what gets sent
				// below, so the formatting only guards the check and never changes the saved
				// nickname.
				if (TextUtils.isEmpty(NameFormatter.format(accountNameInput.getText().toString()))) {
					accountNameInput.requestFocus();
					accountNameInput.setError(getString(R.string.empty_nickname));
				} else {
					// The intent is final so this listener can read the "account_id" extra when
					// the button is clicked; a missing extra puts the text "null" into the URL.
					updateNickname(String.valueOf(accountNameInput.getText()), intent.getStringExtra("account_id"));
				}
			}
		});
	}
	
	// update account nickname
	public void updateNickname(String bankAccountName, String id) {
		
		BankAccountName obj = new BankAccountName();
		obj.setNickname(bankAccountName);
		
		// The id becomes one path segment with a trailing slash, e.g. id "42" gives the server
		// URL, then the API path, then "/bankAccounts/42/".
		String url = app.getConfig().getServerUrl() + app.getConfig().getApiPath() + "/bankAccounts/" + id + "/";
		String deviceId = DeviceInfo.getDeviceId(this);
		
		// send request
		showProgress(true);
		app.getRequestSender(this).sendRequest(obj, url, deviceId, new ResponseListener() {
			@Override
			public void onRequestComplete(String response, int httpStatusCode) {
				
				// Only a 200 status has its body parsed; any other status skips parsing and shows
				// the generic server error.
				if (httpStatusCode == 200) { // success

					Gson jsonMapper = new Gson();
					
					IpayResponseObject responseObj =
							jsonMapper.fromJson(response, IpayResponseObject.class);
					
					// Success shows the dialog and then calls finish() straight away, so the
					// activity starts closing while the dialog is up.
					if (responseObj.getResponseCode().equals("000")) { // nickname updated
						showProgress(false);
						showError(getString(R.string.success),
								getString(R.string.account_name_edit),
								DialogType.SUCCESS,
								getString(R.string.err_continue));
						finish();
					}
					else {
						showProgress(false);
						// On failure the response object is turned back into a string and parsed a
						// second time as an IpayError.
						IpayError err = jsonMapper.fromJson(responseObj.getResponseObject().toString(), IpayError.class);
						// Error code "504" is treated as a lost connection and goes through
						// showErrorIfSessionActive. Otherwise the server's own message is shown
						// when present, else the generic server error.
						if (err.getErrorCode().equalsIgnoreCase("504")) {
							showErrorIfSessionActive(getString(R.string.oops),getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, getString(R.string.close));
						}
						else if (err.getErrorMessage() != null) {
							showError(getString(R.string.error),err.getErrorMessage(),
									DialogType.ERROR, getString(R.string.close));
						} 
						else {
							showError(getString(R.string.error), getString(R.string.error_server),
									DialogType.ERROR, getString(R.string.close));
						}
					}
				} else {
					// any other status : error
					showProgress(false);
					showError(getString(R.string.error), getString(R.string.error_server),
							DialogType.ERROR, getString(R.string.close));
				}
			}
		}, RequestPriority.NORMAL);
	}
	/**
	 * click handler of action bar buttons.
	 * 
	 * @param view
	 */
	public boolean actionBarClick(View view) {
		// Only the left action bar icon is handled, and it simply closes the screen; true is
		// returned for every view.
		switch (view.getId()) {
		case R.id.ivActionBarLeft:
			finish();
			break;

		default:
			break;
		}
		return true;
	}

}
