/*
 * Runs the screen where the user enters a verification amount for a bank account before a stored
 * time limit runs out. onCreateView fills the header from fields set outside this class and reads
 * the start time and timeout from preferences. It then calls updateTimer, which colours the timer
 * and runs a one-second countdown thread that updates the UI until the time is up, then disables
 * input and shows a timeout error. The verify button calls submitAmount, which sends the amount
 * and the account UPID to the verify URL. Its callback shows a success or error dialog, and after
 * success it navigates on after a delay.
 */
package app.bank.account;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ResponseListener;

import app.widget.DecimalInputFilter;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import network.RequestPriority;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.VerifyBankAccount;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.bank.ActAccounts;

public class AmountVerificationFragment extends Fragment {
	EditText amountField;
	ActAccounts activity;
	Button verifyButton;
	/**
	 * bankName, branchName and bankLogo are never assigned in this class, so onCreateView shows
	 * whatever they hold when the view is created.
	 */
	String bankName;
	String upid = null;
	private String branchName = "";
	Bitmap bankLogo;
	public TextView timerText;
	private long timeoutMillis = 0;
	/**
	 * startTime is compared with System.currentTimeMillis, so it is on the same millisecond clock.
	 * In updateTimer, remainingSeconds briefly holds milliseconds and then whole seconds. The
	 * countdown thread decrements it while UI-thread runnables read it.
	 */
	long startTime, remainingSeconds;
	/**
	 * Kept so onDestroyView can interrupt the countdown.
	 */
	private Thread countdownThread;
	public final int kind = 1;

	RelativeLayout timerLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (ActAccounts) getActivity();

		View rootView = inflater
				.inflate(R.layout.act_amount_verification, container, false);

		TextView bankNameView = (TextView)rootView.findViewById(R.id.tvBankName);
		TextView branchNameView=(TextView)rootView.findViewById(R.id.tvBranchName);
		amountField=(EditText)rootView.findViewById(R.id.etAmount1);
		timerLayout = (RelativeLayout) rootView.findViewById(R.id.timerFrame);
		timerText = (TextView) rootView.findViewById(R.id.timer);

		((ActAccounts)getActivity()).verifyFragment = this;
		// The start time is looked up by the customer UPID argument, so each account keeps its own
		// deadline.
		startTime = activity.app.getPreferences().getVerificationStartTime(getArguments().getString("cus_upid"));
		timeoutMillis = activity.app.getPreferences().getVerificationTimeout();
		bankNameView.setText(bankName);
		branchNameView.setText(branchName);
		ImageView logo = (ImageView)rootView.findViewById(R.id.ivBank);
		logo.setImageBitmap(bankLogo);
		// Up to 15 whole and 2 fraction digits.
		amountField.setFilters(new InputFilter[]{new DecimalInputFilter(16,3)});

		// upid changes only when the argument is present; otherwise it stays null and the request
		// is sent with a null UPID.
		if(getArguments() != null && getArguments().containsKey("cus_upid"))
		{
			upid = getArguments().getString("cus_upid");
		}

		verifyButton = (Button)rootView.findViewById(R.id.btnVerify);
		verifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitAmount();

			}
		});

		activity.hideKeyboardPopupOnStartingUI(rootView.findViewById(R.id.actv_ammount_verification));
		// Called last because it uses timerLayout, timerText, amountField and verifyButton, which
		// are looked up above.
		updateTimer();
		return rootView;
	}


	private void updateTimer() {
		long currentTime = System.currentTimeMillis();
		// Remaining time is the timeout minus the time elapsed since the start. For example, a
		// 300000 ms timeout with 130000 ms elapsed leaves 170000 ms, which becomes 170 seconds.
		remainingSeconds = timeoutMillis - (currentTime - startTime);
		remainingSeconds = remainingSeconds/1000;
		// Integer minutes choose the colour. 120 seconds or more keeps the normal shape, 60 to 119
		// turns yellow, and anything under 60 (including negatives, since -5/60 is 0) turns red.
		if((remainingSeconds/60) <2 && (remainingSeconds/60) >= 1){

			timerLayout.setBackgroundResource(R.drawable.shape_circle_yellow);

		}else if((remainingSeconds/60) < 1){
			timerLayout.setBackgroundResource(R.drawable.shape_circle_red);
		}else{
			timerLayout.setBackgroundResource(R.drawable.shape_circle_timer);
		}
		// A value of zero or more starts the countdown thread. A negative value means the deadline
		// passed before the screen opened.
		if(remainingSeconds >= 0) {
			// counts the remaining seconds down once per second and refreshes the timer on the UI thread
			Thread t = new Thread() {

			@Override
			public void run() {
				// Each pass posts one UI update, sleeps a second, then decrements. The loop ends
				// after the update for 0 has been posted and the value drops to -1.
				while (remainingSeconds >= 0 ) {
					try {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if((remainingSeconds/60) <2 && (remainingSeconds/60) >= 1){

									timerLayout.setBackgroundResource(R.drawable.shape_circle_yellow);

								}else if((remainingSeconds/60) < 1){
									timerLayout.setBackgroundResource(R.drawable.shape_circle_red);
								}else{
									timerLayout.setBackgroundResource(R.drawable.shape_circle_timer);
								}
								// The time is shown as minutes:seconds with the seconds
								// zero-padded. For example, 125 shows "2:05" and 70 shows "1:10".
								if(remainingSeconds > 0) {
									long lastCutter = remainingSeconds%60;
									if(lastCutter < 10){
										timerText.setText(String.valueOf(remainingSeconds / 60) + ":0" + String.valueOf(remainingSeconds%60));
									}else{
										timerText.setText(String.valueOf(remainingSeconds / 60) + ":" + String.valueOf(remainingSeconds%60));
									}
								}
								else{
									// getResources and getString throw if the fragment is no
									// longer attached, so the timeout handling is wrapped to keep
									// the thread's runnable from crashing.
									try {
										timerText.setText(getResources().getString(R.string.time_out));
										amountField.setEnabled(false);
										verifyButton.setEnabled(false);
										((ActAccounts) getActivity()).showErrorIfSessionActive(
												getResources().getString(R.string.error), getString(R.string.acc_verify_timeout), DialogType.ERROR, 1, getString(R.string.close)
										);

									} catch (Exception e) {
										e.printStackTrace();
									}								}
							}
						});
						// An interrupt during the sleep returns from run, which ends the
						// countdown.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					remainingSeconds = remainingSeconds - 1;
				}
			}
		};
		countdownThread = t;
		t.start();
		}else{
			// The deadline has already passed, so the same timeout state is applied at once
			// without starting a thread.
			timerText.setText(getResources().getString(R.string.time_out));
			timerText.setTextSize(15);
			amountField.setEnabled(false);
			verifyButton.setEnabled(false);
			((ActAccounts) getActivity()).showErrorIfSessionActive(
					getResources().getString(R.string.error), getString(R.string.acc_verify_timeout), DialogType.ERROR, 1, getString(R.string.close)
			);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		if (countdownThread != null) {
			// Stops the thread so it no longer posts updates to views that are being destroyed.
			countdownThread.interrupt();
		}
		super.onDestroyView();
	}

	private void submitAmount(){

		amountField.setError(null);
		boolean cancel = false;
		View focusView = null;

		String amount = amountField.getText().toString();

		//Check for empty amount1
		if(TextUtils.isEmpty(amount)){
			amountField.setError(getString(R.string.amount1_required));
			focusView=amountField;
			cancel=true;
		}

		if(cancel){
			focusView.requestFocus();
		}else{
			VerifyBankAccount verifyBankAccount = new VerifyBankAccount();
			verifyBankAccount.setUpid(upid);
			verifyBankAccount.setAmount1(Double.parseDouble(amount));

			String verifyUrl = activity.app.getPreferences().getBankAccountVerifyUrl();
			String accessToken = DeviceInfo.describe(getActivity());

			// The progress indicator shown here is hidden at the end of the callback, after the
			// HTTP 200 and non-200 branches alike.
			activity.showProgress(true);
			activity.app.getApiService(getActivity()).verifyBankAccount(verifyBankAccount, verifyUrl,accessToken,new ResponseListener() {
				@Override
				public void onRequestComplete(String response, int httpStatus) {
					// Only HTTP 200 bodies are parsed; any other status shows the generic server
					// error.
					if(httpStatus == 200){
						JsonMapper jsonMapper = new JsonMapper();
						IpayResponseObject responseObject = jsonMapper.fromJson(response, IpayResponseObject.class);
						try{
							// Response code "000" shows success. Code "999" carries an error
							// object in the response payload. Any other code shows no dialog.
							if(responseObject.getResponseCode().equals("000")){
								activity.showError(
										getString(R.string.success),
										getString(R.string.verification_success),
										DialogType.SUCCESS, getString(R.string.err_continue));
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The Handler is created inside runOnUiThread, so it binds
										// to the main thread's looper. Navigation then runs 2000
										// ms after the success dialog appears.
										Handler handler = new Handler();
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												activity.openHomeOrPending();
											}
										},2000);
									}
								});

							}else if(responseObject.getResponseCode().equals("999")){
								IpayError iPayError = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
								if(iPayError.getErrorMessage() != null){
									// Error code "154" goes through showErrorIfSessionActive with
									// code 1, the same call the timeout uses. Other codes use a
									// plain error dialog.
									if(iPayError.getErrorCode().equals("154")){
										activity.showErrorIfSessionActive(getString(R.string.error), iPayError.getErrorMessage(),
												DialogType.ERROR, 1, getString(R.string.close));
									}else{
										activity.showError(getString(R.string.error), iPayError.getErrorMessage(),
												DialogType.ERROR, getString(R.string.close));
									}
								}else{
									activity.showError(getString(R.string.error), getString(R.string.acc_verify_error),
											DialogType.ERROR, getString(R.string.close));
								}
							}
						}catch(Exception e ){
							e.printStackTrace();
							// Any exception thrown in the try block, such as a null response code,
							// lands here. The payload is parsed again as an error: code "504"
							// shows the connection dialog, and otherwise the server message or a
							// generic error is shown.
							IpayError iPayError = jsonMapper.fromJson(responseObject.getResponseObject().toString(), IpayError.class);
							if(iPayError.getErrorCode().equalsIgnoreCase("504")){
							    activity.showErrorIfSessionActive(getString(R.string.oops), getString(R.string.error_internet_connection),
								DialogType.CONNECTION, 504, getString(R.string.close));
							}else if(iPayError.getErrorMessage() != null){
								activity.showError(getString(R.string.error), iPayError.getErrorMessage(),
										DialogType.ERROR, getString(R.string.close));
							}else{
								activity.showError(getString(R.string.error), getString(R.string.error_server),
										DialogType.ERROR, getString(R.string.close));
							}
						}
					}else{
						activity.showError(
								getString(R.string.error),
								getString(R.string.error_server),
								DialogType.ERROR, getString(R.string.close));
					}
					activity.showProgress(false);

				}
			},RequestPriority.NORMAL);
		}
	}
}
