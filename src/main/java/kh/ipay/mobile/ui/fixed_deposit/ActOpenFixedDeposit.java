/*
 * Hosts the two-step flow for opening a fixed deposit. It swaps a step fragment into
 * R.id.container_fd and keeps the step indicator in line with the current step. The request,
 * bankAccount and flag fields are package-visible so that the step fragments can read and fill
 * them on this activity. The request is created in onCreate before step 1 is shown.
 */
package kh.ipay.mobile.ui.fixed_deposit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.BankAccount;
import kh.ipay.mobile.models.fixed_deposit.FixedDepositRequest;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.util.stepview.StepView;

public class ActOpenFixedDeposit extends ActCommon {
	private StepView stepView;
	private int currentStep;

	FixedDepositRequest request;
	BankAccount bankAccount;

	boolean usingBillnet = false;
	boolean needsRegistration = false;
	/** Set by step 1 once its inputs are valid and it hands over to step 2. */
	boolean stepOneCompleted = false;


	/**
	 * Maps steps 1 and 2 to their fragments; any other step gives null, which showStep rejects
	 * through requireNonNull.
	 */
	private Fragment createStepFragment(int currentStep){
		Fragment fragment = null;

		switch(currentStep){
			case 1:
				fragment = new FixedDepositStep1Fragment();
				break;
			case 2:
				fragment = new OpenFdStep2Fragment();
				break;
		}

		return fragment;
	}

	public void showStep(int step){
		this.currentStep = step;
		// The step view counts from zero, so step 1 is index 0.
		stepView.setStep(currentStep - 1, false);

		Fragment fragment = createStepFragment(step);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.replace(R.id.container_fd, Objects.requireNonNull(fragment));
		transaction.commit();
	}

	public boolean actionBarClick(View v) {
		if(v.getId() == R.id.ivActionBarLeft)
			onBackPressed();

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);


		// 1060 is the code used by step 2's success dialog. The deposit list is started with
		// CLEAR_TOP, which removes any activities above an existing list, and the list then
		// reloads in onResume. 1061 just closes the flow.
		if(requestCode == 1060) {
			Intent newIntent = new Intent(ActOpenFixedDeposit.this, ActFixedDepositList.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
			finish();
		} else if(requestCode == 1061) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back on step 1 leaves the flow; on a later step it moves back one step.
		if(currentStep == 1) {
			finish();
		} else  {
			showStep(--currentStep);
			stepView.setStep(currentStep - 1, false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_open_fixed_deposit);
		hideKeyboardPopupOnStartingUI(findViewById(R.id.lytOpenFD));
		setupActionBar(
				getString(R.string.open_new_fixed_deposit),
				R.drawable.back,
				true,
				0,
				false
		);

		request = new FixedDepositRequest();

		stepView = (StepView) findViewById(R.id.step_view);
		showStep(1);
	}
}
