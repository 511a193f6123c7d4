/*
 * Small chooser screen that offers to open a new fixed deposit or view existing ones, gated by the
 * session's state. Both buttons run the same checks in order: try-me users get a register prompt,
 * users without associated accounts get a warning with an Add button, and users without verified
 * accounts get an error. Only when every check passes does it start ActOpenFixedDeposit or
 * ActFixedDepositList and close itself. Each prompt carries a request code, and onActivityResult
 * uses that code and the result to decide whether to log out, open an accounts screen, or close.
 */
package kh.ipay.mobile.ui.fixed_deposit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import dialog.DialogType;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActFixedDepositPopUp extends ActCommon {
	/**
	 * Request codes passed to the account prompts and matched again in onActivityResult.
	 */
	private final int addAccountRequestCode = 3;
	private final int verifyAccountRequestCode = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// Code 7 is the one the try-me register prompt uses. Result 301 logs out with
			// loginRequired set, 302 logs out with it cleared, 300 only closes this screen, and
			// any other result leaves the screen open.
			case 7:
				switch (resultCode) {
					case 301:
						loginRequired = true;
						logout();
						return;
					case 302:
						loginRequired = false;
						logout();
						return;
					case 300:
						break;
					default:
						return;
				}
				break;
			case addAccountRequestCode:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// After opening the accounts screen, this case falls through to the
						// RESULT_CANCELED break, so both results close the popup; any other result
						// returns without closing.
						openAccounts();
					case Activity.RESULT_CANCELED:
						break;
					default:
						return;
				}
				break;
			case verifyAccountRequestCode:
				switch (resultCode) {
					case Activity.RESULT_OK:
						// Same fall-through as above: when the verified-account prompt returns OK,
						// the associated accounts screen opens and then the popup closes.
						openAssociatedAccounts();
					case Activity.RESULT_CANCELED:
						break;
					default:
						return;
				}
				break;
			default:
				return;
		}

		// Reached only through a break above; every return path keeps the popup open.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_fixed_deposit_pop_up);

		ImageView closeBtn = (ImageView) findViewById(R.id.ivClose);
		Button openFDBtn = (Button) findViewById(R.id.btnOpenFD);
		Button viewFDBtn = (Button) findViewById(R.id.btnViewFD);

		//Set the event listener for ImageView
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		openFDBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Check for guest user
				if(app.session().getUserType() == app.session().getTryMeUserType()) {
					showErrorIfSessionActive(
							getString(R.string.register_popup_title),
							getString(R.string.try_me_register_popup),
							DialogType.INFO,
							7,
							getString(R.string.close)
					);
				} else {
					//Check if there are any linked banks
					if(!app.session().hasAssociatedAccounts()) {
						showErrorIfSessionActive(
								getString(R.string.warning),
								getString(R.string.no_associated_accounts),
								DialogType.WARNING,
								addAccountRequestCode,
								getString(R.string.add)
						);
					} else {
						//Check if there are any verified accounts
						if(!app.session().hasVerifiedAccounts()) {
							showErrorIfSessionActive(
									getString(R.string.error),
									getString(R.string.no_verified_accounts),
									DialogType.ERROR,
									verifyAccountRequestCode,
									getString(R.string.close)
							);
						} else {
							Intent intent = new Intent(ActFixedDepositPopUp.this, ActOpenFixedDeposit.class);
							startActivity(intent);

							finish();
						}
					}
				}
			}
		});

		viewFDBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Check for guest user
				if(app.session().getUserType() == app.session().getTryMeUserType()) {
					showErrorIfSessionActive(
							getString(R.string.register_popup_title),
							getString(R.string.try_me_register_popup),
							DialogType.INFO,
							7,
							getString(R.string.close)
					);
				} else {
					//Check if there are any linked banks
					if(!app.session().hasAssociatedAccounts()) {
						showErrorIfSessionActive(
								getString(R.string.warning),
								getString(R.string.no_associated_accounts),
								DialogType.WARNING,
								addAccountRequestCode,
								getString(R.string.add)
						);
					} else {
						//Check if there are any verified accounts
						if(!app.session().hasVerifiedAccounts()) {
							showErrorIfSessionActive(
									getString(R.string.error),
									getString(R.string.no_verified_accounts),
									DialogType.ERROR,
									verifyAccountRequestCode,
									getString(R.string.close)
							);
						} else {
							Intent intent = new Intent(ActFixedDepositPopUp.this, ActFixedDepositList.class);
							startActivity(intent);

							finish();
						}
					}
				}
			}
		});
	}
}
