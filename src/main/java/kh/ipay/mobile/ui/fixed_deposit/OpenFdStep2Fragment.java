/*
 * Second step of opening a fixed deposit. It loads the banks that offer fixed deposits into a
 * spinner, prefills both credit-account fields, and submits the request held by
 * ActOpenFixedDeposit. onCreateView caches the host activity, binds views, starts the bank
 * request, prefills from the activity's bankAccount and wires the submit button. On submit, the
 * two account fields are written into the shared request, which is marked CREATE and posted. A
 * success response opens a dialog with request code 1060, which the host activity handles.
 */
package kh.ipay.mobile.ui.fixed_deposit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import api.ResponseListener;

import device.DeviceInfo;

import dialog.DialogType;

import java.util.ArrayList;
import java.util.List;

import network.RequestPriority;
import network.ResponseCode;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Bank;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;

import org.json.JSONArray;

import json.JsonMapper;

public class OpenFdStep2Fragment extends Fragment  implements View.OnClickListener {
	private ArrayList<Bank> banks;

	/**
	 * Set by casting getActivity in onCreateView. All network calls, dialogs and the shared
	 * request go through it, so this fragment must be attached to an ActOpenFixedDeposit.
	 */
	private ActOpenFixedDeposit activity;

	private EditText principalAccountInput;
	private EditText interestAccountInput;
	private Spinner bankSpinner;
	private Button submitButton;

	private void bindViews(View view) {
		bankSpinner = (Spinner) view.findViewById(R.id.spnBank);
		principalAccountInput = (EditText) view.findViewById(R.id.etPrincipleCreditAccount);
		interestAccountInput = (EditText) view.findViewById(R.id.etInterestCreditAccount);
		submitButton = (Button) view.findViewById(R.id.btnSubmit);
	}

	private void loadBanks() {
		String fdBanksUrl = activity.app.session().getFdBanksUrl();
		String deviceId = DeviceInfo.getDeviceId(activity);

		activity.showProgress(true);
		activity.app.getApiClient(activity).request(null, fdBanksUrl, deviceId, new ResponseListener() {
			@Override
			public void onRequestComplete(String response, int statusCode) {
				activity.showProgress(false);

				if(statusCode == 200) {
					JsonMapper mapper = new JsonMapper();

					try {
						IpayResponseArray responseForBanks = mapper.fromJson(response, IpayResponseArray.class);

						// A new list is built on each load. Only banks whose fixed-deposit flag is
						// "Y" (any case) are kept, and the spinner shows their names in the same
						// order.
						banks = new ArrayList<>();

						JSONArray responseArray = new JSONArray(responseForBanks.getResponseObject().toString());

						for (int i = 0; i < responseArray.length() ; i++) {
							Bank bank = mapper.fromJson(responseArray.get(i).toString(), Bank.class);

							if("Y".equalsIgnoreCase(bank.getFixedDepositEnabled())) {
								banks.add(bank);
							}
						}

						List<String> bankNames = new ArrayList<>();

						for (Bank b : banks) {
							bankNames.add(b.getName());
						}

						ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, bankNames);
						adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
						bankSpinner.setAdapter(adapter);
					} catch (Exception e) {
						// If parsing fails, the body is read as an error envelope with the same
						// 504, server-message and generic cases as the deposit list, but this
						// screen stays open.
						IpayError error = mapper.fromJson(mapper.fromJson(response, IpayResponseObject.class).getResponseObject().toString(), IpayError.class);

						if(error.getErrorCode().equalsIgnoreCase("504")) {
							activity.showErrorIfSessionActive(
									activity.getString(R.string.oops),
									activity.getString(R.string.error_internet_connection),
									DialogType.CONNECTION,
									504,
									activity.getString(R.string.close)
							);
						} else if(error.getErrorMessage() != null) {
							activity.showError(
									activity.getString(R.string.error),
									error.getErrorMessage(),
									DialogType.ERROR,
									activity.getString(R.string.close)
							);
						} else {
							activity.showError(
									activity.getString(R.string.error),
									activity.getString(R.string.error_server),
									DialogType.ERROR,
									activity.getString(R.string.close)
							);
						}
					}
				} else {
					activity.showError(
							activity.getString(R.string.error),
							activity.getString(R.string.error_server),
							DialogType.ERROR,
							activity.getString(R.string.close)
					);
				}
			}
		});
	}

	private void createFixedDeposit() {
		// The request is filled in place on the activity's shared object, so any fields already
		// set on it are sent as well.
		activity.request.setDeviceId(activity.app.session().getDeviceId());
		activity.request.setOption("CREATE");

		String fixedDepositsUrl = activity.app.session().getFixedDepositsUrl();
		String deviceId = DeviceInfo.getDeviceId(activity);

		activity.showProgress(true);
		activity.app.getApiClient(activity).submitRequest(activity.request, fixedDepositsUrl, deviceId, new ResponseListener() {
			@Override
			public void onRequestComplete(String response, int statusCode) {
				activity.showProgress(false);

				// Statuses 200, 201 and 202 all count as delivered. The body's own response code
				// then decides success, because a delivered request can still carry an error.
				if(statusCode != 200 && statusCode != 201 && statusCode != 202) {
					activity.showError(
							activity.getString(R.string.error),
							activity.getString(R.string.error_server),
							DialogType.ERROR,
							activity.getString(R.string.close)
					);
				} else {
					JsonMapper mapper = new JsonMapper();
					IpayResponseObject responseForFixedDeposit = mapper.fromJson(response, IpayResponseObject.class);

					if(ResponseCode.success.matches(responseForFixedDeposit.getResponseCode())) {
						// Request code 1060 is the one ActOpenFixedDeposit.onActivityResult waits
						// for before reopening the deposit list.
						activity.showErrorIfSessionActive(
								activity.getString(R.string.success),
								activity.getString(R.string.new_fd_successful),
								DialogType.SUCCESS,
								1060,
								activity.getString(R.string.err_continue)
						);
					} else {
						// A non-success code means the payload is an error object, handled with
						// the same 504, message and generic cases as the bank load.
						IpayError error = mapper.fromJson(responseForFixedDeposit.getResponseObject().toString(), IpayError.class);

						if(error.getErrorCode().equalsIgnoreCase("504")) {
							activity.showErrorIfSessionActive(
									activity.getString(R.string.oops),
									activity.getString(R.string.error_internet_connection),
									DialogType.CONNECTION,
									504,
									activity.getString(R.string.close)
							);
						} else if(error.getErrorMessage() != null) {
							activity.showError(
									activity.getString(R.string.error),
									error.getErrorMessage(),
									DialogType.ERROR,
									activity.getString(R.string.close)
							);
						} else {
							activity.showError(
									activity.getString(R.string.error),
									activity.getString(R.string.error_server),
									DialogType.ERROR,
									activity.getString(R.string.close)
							);
						}
					}
				}
			}
		}, RequestPriority.NORMAL);
	}

	/**
	 * The activity's bankAccount must be set before this view is created. Both fields start with
	 * that account's number, and the bank spinner is disabled.
	 */
	private void fillBankAccounts() {
		bankSpinner.setEnabled(false);

		principalAccountInput.setText(activity.bankAccount.getBankAccountNumber());
		interestAccountInput.setText(activity.bankAccount.getBankAccountNumber());
	}

	/**
	 * Copies both field values into the shared request, then posts it.
	 */
	private void collectAndSubmit() {
		activity.request.setPrincipalCreditAccount(principalAccountInput.getText().toString());
		activity.request.setInterestCreditAccount(interestAccountInput.getText().toString());

		createFixedDeposit();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnSubmit) {
			collectAndSubmit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_open_fd_step2, container, false);

		activity = (ActOpenFixedDeposit) getActivity();
		bindViews(view);
		// The bank request runs asynchronously, so the spinner is filled later, while
		// fillBankAccounts sets the fields at once.
		loadBanks();
		fillBankAccounts();

		submitButton.setOnClickListener(this);

		return view;
	}
}
