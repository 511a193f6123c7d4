/*
 * Menu popup that lets the user either create a standing order or list existing ones. Both buttons
 * run the same checks in the same order before leaving: a trial user gets a registration prompt, a
 * user with no associated accounts gets a warning offering to add one, and a user whose accounts
 * are unverified gets an error. Only a user who passes all three opens the target screen, and this
 * popup then finishes. Each dialog goes through ActCommon's showErrorIfSessionActive with its own
 * request code.
 */
package kh.ipay.mobile.ui.bank.m_banking.standing_order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import dialog.DialogType;
import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

public class ActStandingOrderPopUp extends ActCommon {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_standing_order_pop_up);

		ImageView closeBTN = (ImageView) findViewById(R.id.ivClose);
		Button createNewBTN = (Button) findViewById(R.id.btnCreateNew);
		Button showBTN = (Button) findViewById(R.id.btnShow);

		closeBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		createNewBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The trial check runs first, so a trial user never reaches the account checks.
				if(app.getUserData().getUserType() == app.getUserData().getTrialUserType())
				{
					showErrorIfSessionActive(getString(R.string.register_popup_title),
							getString(R.string.try_me_register_popup),
							DialogType.INFO,
							7,
							getString(R.string.close));
				}
				else
				{
					// Associated accounts are checked before verified ones, so a user with none
					// sees the add-account warning rather than the unverified error.
					if(app.getUserData().hasAssociatedAccounts())
					{
						if(app.getUserData().hasVerifiedAccounts())
						{
							Intent intent = new Intent(ActStandingOrderPopUp.this, ActNewStandingOrder.class);
							startActivity(intent);
							// Finishing here removes the popup, so going back from the new order
							// screen skips it.
							finish();
						}
						else
						{
							// Unverified accounts get requestCodeLogin, while a user without
							// accounts gets requestCodeAccounts below; both codes come from
							// ActCommon.
							showErrorIfSessionActive(getString(R.string.error),
									getString(R.string.no_verified_accounts),
									DialogType.ERROR,
									requestCodeLogin,
									getString(R.string.close));
						}
					}
					else
					{
						showErrorIfSessionActive(getString(R.string.warning),
								getString(R.string.no_associated_accounts),
								DialogType.WARNING,
								requestCodeAccounts,
								getString(R.string.add));
					}
				}
			}
		});

		showBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same gate as the create button; a change to one branch must be copied to the
				// other to keep them in step.
				if(app.getUserData().getUserType() == app.getUserData().getTrialUserType())
				{
					showErrorIfSessionActive(getString(R.string.register_popup_title),
							getString(R.string.try_me_register_popup),
							DialogType.INFO,
							7,
							getString(R.string.close));
				}
				else
				{
					if(app.getUserData().hasAssociatedAccounts())
					{
						if(app.getUserData().hasVerifiedAccounts())
						{
							// Passing every check opens the list of existing standing orders
							// instead of the creation screen.
							Intent intent = new Intent(ActStandingOrderPopUp.this, ActStandingOrders.class);
							startActivity(intent);
							finish();
						}
						else
						{
							showErrorIfSessionActive(getString(R.string.error),
									getString(R.string.no_verified_accounts),
									DialogType.ERROR,
									requestCodeLogin,
									getString(R.string.close));
						}
					}
					else
					{
						showErrorIfSessionActive(getString(R.string.warning),
								getString(R.string.no_associated_accounts),
								DialogType.WARNING,
								requestCodeAccounts,
								getString(R.string.add));
					}
				}
			}
		});

	}
}
