/*
 * Second registration step: collects a national ID number and/or passport number, checks them, and
 * forwards everything gathered so far to ActRegisterStepThree. Details from the earlier step
 * arrive as intent extras and are passed on unchanged with "nic", "passport" and the optional
 * referral "code" added. Both entered values are also stored in the app preferences, both when
 * moving forward and when leaving through the back icon, and onCreate reads them back so the
 * fields survive navigating back and forth.
 */
package kh.ipay.mobile.ui.profile.Registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActReagisterStepTwo extends ActCommon {

	/**
	 * The two identity inputs; at least one must be filled before the step can proceed.
	 */
	private EditText nicField, passportField;

	Button guestButton;

	/**
	 * Fields copied from the incoming intent on each submit and forwarded as extras of the same
	 * names.
	 */
	String firstName, lastName, email, mobile, nic, passport;

	double longitude, latitude;

	/**
	 * Re-reads the upstream extras on every tap so the forwarded data always matches the current
	 * intent; location defaults to 0 when "lat" or "long" is absent.
	 */
	private void validateAndProceed() {
		Intent intent = getIntent();
		firstName = intent.getStringExtra("fname");
		lastName = intent.getStringExtra("lname");
		email = intent.getStringExtra("email");
		mobile = intent.getStringExtra("mobile");
		latitude = intent.getDoubleExtra("lat", 0);
		longitude = intent.getDoubleExtra("long", 0);

		// Clearing old errors first means only problems found in this pass stay visible.
		nicField.setError(null);
		passportField.setError(null);

		nic = nicField.getText().toString();
		passport = passportField.getText().toString();
		boolean cancel = false;
		TextView view = null;

		// Empty means zero-length or null to TextUtils, so a field holding only spaces counts as
		// filled here.
		if (TextUtils.isEmpty(nic) && TextUtils.isEmpty(passport)) {
			// error
			cancel = true;
			view = nicField;
			nicField.requestFocus();

			view.setError(getString(R.string.nic_passport_required));
		} else {
			// Only a non-empty NIC is checked with isValidNineDigitNumber; a passport entered
			// alone passes with no format check.
			if(!TextUtils.isEmpty(nic)) {
				if (!isValidNineDigitNumber(nic)) {
					cancel = true;
					view = nicField;
					view.setError(getString(R.string.error_invalid_nic));
				}
			}
		}

		// Reached only when no error was set; the values are saved before starting the next step
		// so returning here shows them again.
		if (cancel == false) {
			Intent pass = new Intent(this, ActRegisterStepThree.class);

			app.getPrefs().setRegNic(nic);
			app.getPrefs().setRegPassport(passport);

			pass.putExtra("fname", firstName);
			pass.putExtra("lname", lastName);
			pass.putExtra("email", email);
			pass.putExtra("mobile", mobile);
			pass.putExtra("lat", latitude);
			pass.putExtra("long", longitude);
			pass.putExtra("nic", nic);
			pass.putExtra("passport", passport);
			// The referral code is forwarded only if an earlier step received one, so later steps
			// can test hasExtra("code").
			if(getIntent().hasExtra("code")) {
				pass.putExtra("code", getIntent().getStringExtra("code"));
			}

			startActivity(pass);

		}
	}

	/**
	 * Only the left action-bar icon is handled: it saves the current inputs to preferences and
	 * finishes, and the method reports the click as handled whatever view was tapped.
	 */
	public boolean actionBarClick(View v) {
		if (v.getId() == R.id.ivActionBarLeft) {
			app.getPrefs().setRegNic(nicField.getText().toString());
			app.getPrefs().setRegPassport(passportField.getText().toString());
			finish();

		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_reagister_step_two);
		nicField = (EditText) findViewById(R.id.etNic);
		passportField = (EditText) findViewById(R.id.etPassport);

		guestButton = (Button) findViewById(R.id.btnGuest);

		setupActionBar(getResources().getString(R.string.create_account), R.drawable.back, true, 0, false);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		hideKeyboardPopupOnStartingUI(findViewById(R.id.actv_regiter_three));

		// Restores values saved on an earlier visit; a null preference leaves the field as the
		// layout defines it.
		if (app.getPrefs().getRegNic() != null) {
			nicField.setText(app.getPrefs().getRegNic());
		}
		if (app.getPrefs().getRegPassport() != null) {
			passportField.setText(app.getPrefs().getRegPassport());
		}

		guestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAndProceed();
			}
		});

	}
}
