/*
 * Lets the user redeem a reward cash back into one of their linked bank accounts. onCreate binds
 * the views, starts loading the accounts and fills the reward labels from intent extras. When the
 * accounts arrive they fill the spinner, and each selection fetches per-transaction limits for
 * that account and currency into minAmount and maxAmount. Confirm checks the typed amount against
 * those limits before posting the cash-back request. On success a dialog is shown with code
 * RESULT_FIRST_USER + 11, and onActivityResult uses that code to call openHomeOrPending.
 */
package kh.ipay.mobile.ui.reward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.AmountFormatter;
import app.widget.AmountTextWatcher;
import api.ResponseListener;
import json.JsonMapper;
import device.DeviceInfo;
import dialog.DialogType;
import network.RequestPriority;
import network.ResponseCode;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.payment.TransactionLimits;
import kh.ipay.mobile.models.profile.AssociatedBankAccount;
import kh.ipay.mobile.models.reward.CashBackMinMaxAmount;
import kh.ipay.mobile.models.reward.CashBackRequest;
import kh.ipay.mobile.models.reward.CashBackResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

public class ActCashBack extends ActCommon {

	TextView perMaxAmountView;
	TextView availableBalanceView;
	TextView currencyView;
	TextView amountView;
	TextView pointsView;
	EditText amountField;
	Spinner accountSpinner;
	Button cancelButton;
	Button confirmButton;

	/**
	 * Filled by loadBankAccounts in server order and null until that response arrives; spinner
	 * positions index straight into this list.
	 */
	private ArrayList<AssociatedBankAccount> bankAccounts;

	/**
	 * Taken from the "currencyType" intent extra and sent with both the limits request and the
	 * cash-back request; also shown in the hint and the range error.
	 */
	String currencyType;

	/**
	 * Both stay null until a limits response succeeds for the selected account; validateAmount
	 * treats null as a server error.
	 */
	private Double minAmount;
	private Double maxAmount;

	/**
	 * Returns true when there is an error, so callers submit only on false. For example, with
	 * limits 10 to 500, the text "1,200" parses to 1200, which is above 500, so the range message
	 * is set and true is returned.
	 */
	private boolean validateAmount(String currency) {

		boolean error = false;
		String errorMessage = null;

		// Amount validation
		double amountDouble = Double.parseDouble(AmountTextWatcher.stripCommas(amountField.getText()
				.toString().replace(",", "")));
		// The amount is parsed before this check. If limits never loaded (for example an empty
		// account list), the method reports an error. Returning true here also keeps
		// submitCashBack from indexing an empty bankAccounts list.
		if (minAmount == null || maxAmount == null) {
			showError(getString(R.string.error), getString(R.string.error_server),
					DialogType.ERROR, getString(R.string.close));
			return true;
		}
		if (amountDouble < minAmount || amountDouble > maxAmount) {
			errorMessage = getString(R.string.min_amount) + " " + currency + " "
					+ AmountFormatter.formatAmount(String.valueOf(minAmount)) + "- " + currency + " "
					+ AmountFormatter.formatAmount(String.valueOf(maxAmount));

			// An enabled field shows the range message inline; otherwise the same text goes to a
			// dialog.
			if (amountField.isEnabled()) {
				amountField.setError(errorMessage);
			} else {
				showError(getString(R.string.error), errorMessage, DialogType.ERROR,
						getString(R.string.close));
			}
			amountField.requestFocus();
			error = true;
		}

		return error;
	}

	/**
	 * Must run only after bankAccounts is filled, since it reads the account at the spinner's
	 * selected position. It is called from the spinner's selection listener, so each account
	 * change refetches the limits for that payer and currency.
	 */
	private void loadTransactionLimits() {
		CashBackMinMaxAmount minMaxRequest = new CashBackMinMaxAmount();
		minMaxRequest.setPayer(bankAccounts.get(accountSpinner.getSelectedItemPosition()).getUpid());
		minMaxRequest.setTransactionType("REDEEM_CASHBACK");
		minMaxRequest.setTxnCurrencyType(currencyType);

		String url = app.getSession().getCashBackLimitsUrl();
		// The device ID is passed as the access token, the same as in the other two requests.
		String accessToken = DeviceInfo.getDeviceId(this);

		showProgress(true);
		app.getApiClient(this).post(minMaxRequest, url, accessToken,
				new ResponseListener() {

					@Override
					public void onRequestComplete(String response, int statusCode) {
						showProgress(false);
						if (statusCode == 200) {
							JsonMapper mapper = new JsonMapper();

							// Parse response object into respObj object
							IpayResponseObject respObj = mapper.fromJson(response,
									IpayResponseObject.class);

							// The response object holds TransactionLimits when the code matches
							// success, and an IpayError otherwise.
							boolean isResponseCodeSuccess = ResponseCode.success
									.matches(respObj.getResponseCode());
							String responseString = respObj.getResponseObject().toString();

							if (isResponseCodeSuccess) {
								TransactionLimits limits = mapper.fromJson(responseString,
										TransactionLimits.class);

								// Use the min and max limits and display them in the edit text hint
								minAmount = Double.valueOf(limits.getMin_per_transaction_amount());
								maxAmount = Double.valueOf(limits.getMax_per_transaction_amount());

								// The range hint shows only while the field has focus or holds
								// text. Otherwise the hint is cleared so the empty field stays
								// blank.
								if (amountField.hasFocus() || !isEmptyEditText(amountField)) {
									amountField.setHint("(" + currencyType + " "
											+ AmountFormatter.formatAmount(minAmount.toString()) + " - "
											+ AmountFormatter.formatAmount(maxAmount.toString()) + ")");
									amountField.setHintTextColor(ContextCompat.getColor(
											ActCashBack.this, R.color.hint_color));
								} else {
									amountField.setHint("");
								}

								// The focus listener is installed only once. It reads minAmount
								// and maxAmount at each focus change, so limits loaded for a later
								// selection show without reinstalling it.
								if (amountField.getOnFocusChangeListener() == null) {
									amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
										@Override
										public void onFocusChange(View v, boolean hasFocus) {
											if (hasFocus || !isEmptyEditText(amountField)) {
												amountField.setHint("(" + currencyType + " "
														+ AmountFormatter.formatAmount(minAmount.toString())
														+ " - "
														+ AmountFormatter.formatAmount(maxAmount.toString())
														+ ")");
												amountField.setHintTextColor(ContextCompat
														.getColor(ActCashBack.this, R.color.hint_color));
											} else {
												amountField.setHint("");
											}
										}

									});
								}

							} else {
								IpayError err = mapper.fromJson(responseString, IpayError.class);
								// Error code 504 gets the connection dialog with code 504. Other
								// errors show the server message, or the generic server error when
								// the message is null.
								if (err.getErrorCode().equalsIgnoreCase("504")) {
									showErrorIfSessionActive(getString(R.string.oops),
											getString(R.string.error_internet_connection),
											DialogType.CONNECTION, 504, getString(R.string.close));
								} else {
									if (err.getErrorMessage() != null) {
										showError(getString(R.string.error),
												err.getErrorMessage(), DialogType.ERROR,
												getString(R.string.close));
									} else {
										showError(getString(R.string.error),
												getString(R.string.error_server), DialogType.ERROR,
												getString(R.string.close));
									}
								}
								// Any non-success response code closes the screen after its dialog
								// is raised, whichever branch produced the dialog.
								finish();
							}
						} else {
							// A non-200 HTTP status only shows the generic error; the screen stays
							// open and the limits keep their previous values.
							showError(getString(R.string.error), getString(R.string.error_server),
									DialogType.ERROR, getString(R.string.close));
						}
					}
				}, RequestPriority.NORMAL);
	}

	private void bindViews() {
		accountSpinner = (Spinner) findViewById(R.id.spnAccounts);
		amountField = (EditText) findViewById(R.id.etAmount);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		confirmButton = (Button) findViewById(R.id.btnConfirm);
		pointsView = (TextView) findViewById(R.id.tvPoints);
		amountView = (TextView) findViewById(R.id.tvAmount);
		currencyView = (TextView) findViewById(R.id.tvCurrency);
		availableBalanceView = (TextView) findViewById(R.id.tvAvailableBalance);
		perMaxAmountView = (TextView) findViewById(R.id.tvPerMaxAmount);
	}

	/**
	 * Builds the URL as the customer base URL, then the customer id, then the associated-accounts
	 * path; for example, id 42 is placed between the two parts.
	 */
	private void loadBankAccounts() {
		int custId = app.getSession().getCustomerId();
		String url = app.getSession().getCustomerBaseUrl() + custId
				+ app.getSession().getAssociatedAccountsPath();
		final String accessToken = DeviceInfo.getDeviceId(this);

		showProgress(true);
		app.getApiClient(ActCashBack.this).get(null, url, accessToken,
				new ResponseListener() {

					@Override
					public void onRequestComplete(String response, int statusCode) {
						showProgress(false);
						if (statusCode == 200) {
							JsonMapper mapper = new JsonMapper();
							// An error reply is an object rather than an array, so parsing fails
							// here. The catch block then reparses the same response as an
							// IpayResponseObject carrying an IpayError.
							try {
								IpayResponseArray responseArray = mapper.fromJson(response,
										IpayResponseArray.class);
								bankAccounts = new ArrayList<AssociatedBankAccount>();
								JSONArray jArray = new JSONArray(responseArray.getResponseObject()
										.toString());
								for (int i = 0; i < jArray.length(); i++) {
									AssociatedBankAccount account = mapper.fromJson(
											jArray.get(i).toString(), AssociatedBankAccount.class);
									bankAccounts.add(account);
								}

								// Nicknames are added in the same order as bankAccounts, so a
								// spinner position maps back to the matching account.
								List<String> bankAccountsNicknames = new ArrayList<String>();
								for (AssociatedBankAccount bankAccount : bankAccounts) {
									bankAccountsNicknames.add(bankAccount.getNickname());
								}

								ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
										ActCashBack.this, android.R.layout.simple_spinner_item,
										bankAccountsNicknames);

								// Drop down layout style
								dataAdapter
										.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

								// attaching data adapter to spinner
								accountSpinner.setAdapter(dataAdapter);

								// The listener set next fetches limits on each item selection the
								// spinner reports. Until one is reported, minAmount and maxAmount
								// stay null.
								accountSpinner.setSelection(0);

								accountSpinner
										.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

											@Override
											public void onNothingSelected(AdapterView<?> parent) {
											}

											@Override
											public void onItemSelected(AdapterView<?> parent,
													View view, int position, long id) {
												loadTransactionLimits();
											}

										});

							} catch (Exception e) {
								IpayResponseObject respObj = mapper.fromJson(response,
										IpayResponseObject.class);
								IpayError err = mapper.fromJson(respObj.getResponseObject().toString(),
										IpayError.class);
								if (err.getErrorCode().equalsIgnoreCase("504")) {
									showErrorIfSessionActive(getString(R.string.oops),
											getString(R.string.error_internet_connection),
											DialogType.CONNECTION,
											504, getString(R.string.close));
								} else {
									if (err.getErrorMessage() != null) {
										showError(getString(R.string.error),
												err.getErrorMessage(), DialogType.ERROR,
												getString(R.string.close));
									} else {
										showError(getString(R.string.error),
												getString(R.string.error_server), DialogType.ERROR,
												getString(R.string.close));
									}
								}
							}
						} else {
							showError(getString(R.string.error), getString(R.string.error_server),
									DialogType.ERROR, getString(R.string.close));
						}
					}
				});
	}

	/**
	 * Sends the amount as text with commas removed, the selected account's UPID as payee, the
	 * platform, the currency and the customer id. A non-success reply shows the server message or
	 * the generic error and leaves the screen open so the user can retry.
	 */
	private void submitCashBack() {
		CashBackRequest request = new CashBackRequest();

		request.setAmount(amountField.getText().toString().replace(",", ""));
		request.setPayee(bankAccounts.get(accountSpinner.getSelectedItemPosition()).getUpid());
		request.setPlatform("Android");
		request.setTxnCurrencyType(currencyType);
		request.setCustomerId(app.getSession().getCustomerId());

		String url = app.getSession().getCashBackUrl();
		String accessToken = DeviceInfo.getDeviceId(this);

		showProgress(true);
		app.getApiClient(ActCashBack.this).post(request, url, accessToken,
				new ResponseListener() {

					@Override
					public void onRequestComplete(String response, int statusCode) {
						showProgress(false);
						if (statusCode == 200) {
							JsonMapper mapper = new JsonMapper();
							IpayResponseObject respObj = mapper.fromJson(response,
									IpayResponseObject.class);
							boolean isResponseCodeSuccess = ResponseCode.success
									.matches(respObj.getResponseCode());
							String responseString = respObj.getResponseObject().toString();
							if (isResponseCodeSuccess) {
								CashBackResponse cashBackResponse = mapper.fromJson(responseString,
										CashBackResponse.class);
								// The request code given here is what onActivityResult matches to
								// leave the screen through openHomeOrPending.
								showErrorIfSessionActive(getString(R.string.success),
										cashBackResponse.getMessage(), DialogType.SUCCESS,
										Activity.RESULT_FIRST_USER + 11,
										getString(R.string.close));
							} else {
								IpayError err = mapper.fromJson(responseString, IpayError.class);

								if (err.getErrorMessage() != null) {
									showError(getString(R.string.error), err.getErrorMessage(),
											DialogType.ERROR, getString(R.string.close));
								} else {
									showError(getString(R.string.error),
											getString(R.string.error_server), DialogType.ERROR,
											getString(R.string.close));
								}

							}

						} else {
							showError(getString(R.string.error), getString(R.string.error_server),
									DialogType.ERROR, getString(R.string.close));
						}
					}
				}, RequestPriority.NORMAL);
	}

	private void setListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty text is caught first because validateAmount would throw when parsing an
				// empty string.
				if (amountField.getText().toString().isEmpty()) {
					amountField.requestFocus();
					amountField.setError(getString(R.string.please_enter_amount));
					return;
				} else {
					// The result is negated because validateAmount returns true on error.
					if (!validateAmount(currencyType)) {
						submitCashBack();
					}
				}

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}


	/**
	 * Only the left action-bar icon closes the screen, but true is returned for every view.
	 */
	public boolean actionBarClick(View v) {
		if (v.getId() == R.id.ivActionBarLeft) {
			// Back
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the code given to the cash-back success dialog.
		if (requestCode == Activity.RESULT_FIRST_USER + 11) {
			openHomeOrPending();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ActCashBack.this.finish();
	}

	/**
	 * bindViews must run before loadBankAccounts and setListeners, since both use the bound view
	 * fields. The accounts load asynchronously, so the extras below are applied before any
	 * response arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_cash_back);

		setupActionBar(getString(R.string.cashback), R.drawable.back, true, 0, false);

		bindViews();

		loadBankAccounts();

		setListeners();

		currencyView.setText(getIntent().getStringExtra("currency"));
		amountView.setText(getIntent().getStringExtra("rewardAmt"));
		pointsView.setText(getIntent().getStringExtra("points"));

		currencyType = getIntent().getStringExtra("currencyType");

		// Auto add comma
		amountField.addTextChangedListener(new AmountTextWatcher(amountField));
	}

}
