/*
 * Shows the user's fixed deposits in a list that is fetched from the server each time the screen
 * resumes, and lets the user open a new deposit or tap one to see its details. onCreate inflates
 * the layout, creates the backing list and wires the open button. onResume calls
 * loadFixedDeposits, whose callback either refills the shared fixedDeposits list and gives it to a
 * new FixedDepositAdapter, or shows the empty view instead. Each row turns its deposit into JSON
 * and passes it to the details screen under the extra "selectedFD".
 */
package kh.ipay.mobile.ui.fixed_deposit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ResponseListener;

import app.util.AmountFormatter;
import app.util.DateFormats;

import json.JsonMapper;

import device.DeviceInfo;

import dialog.DialogType;

import java.text.MessageFormat;
import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.fixed_deposit.FixedDepositResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseArray;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;

import org.json.JSONArray;

public class ActFixedDepositList extends ActCommon {
	/**
	 * Backing list shared with the adapter. It is created once in onCreate and refilled in place
	 * on each successful load, so it must exist before onResume sends the first request.
	 */
	private ArrayList<FixedDepositResponse> fixedDeposits;

	private LinearLayout openFdButton;
	private ListView listView;
	private RelativeLayout emptyView;

	private void initViews() {
		listView = (ListView) findViewById(R.id.lvFixedDeposit);
		emptyView = (RelativeLayout) findViewById(R.id.emptyList);
		openFdButton = (LinearLayout) findViewById(R.id.btnOpenFD);
	}

	private void loadFixedDeposits() {
		String fixedDepositsUrl = app.session().getFixedDepositsUrl();
		String deviceId = DeviceInfo.getDeviceId(ActFixedDepositList.this);

		showProgress(true);
		app.getApiClient(ActFixedDepositList.this).request(null, fixedDepositsUrl, deviceId, new ResponseListener() {
			@Override
			public void onRequestComplete(String response, int statusCode) {
				showProgress(false);

				// Only HTTP 200 is parsed; any other status shows a generic server error and
				// closes the screen.
				if(statusCode == 200) {
					JsonMapper mapper = new JsonMapper();

					try {
						IpayResponseArray responseForFD = mapper.fromJson(response, IpayResponseArray.class);
						// The envelope's payload is read again as a JSONArray so that each element
						// can be mapped to a FixedDepositResponse on its own.
						JSONArray responseArray = new JSONArray(responseForFD.getResponseObject().toString());

						if(responseArray.length() > 0) {
							// Clearing before adding keeps repeated resumes from appending the
							// same deposits twice.
							fixedDeposits.clear();

							emptyView.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);

							for (int i = 0; i < responseArray.length(); i++) {
								FixedDepositResponse fdResponse = mapper.fromJson(responseArray.get(i).toString(), FixedDepositResponse.class);

								fixedDeposits.add(fdResponse);
							}

							// A new adapter is attached on every successful load instead of
							// notifying the previous one.
							FixedDepositAdapter adapter = new FixedDepositAdapter(ActFixedDepositList.this, R.layout.fixed_deposit_item, fixedDeposits);
							listView.setAdapter(adapter);
						} else {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A body that does not parse as an array is read as an error envelope.
						// Error code 504 shows a connection dialog and keeps the screen open; a
						// server message is shown as it is; otherwise a generic server error is
						// shown. Both of the last two cases close the screen.
						IpayError error = mapper.fromJson(mapper.fromJson(response, IpayResponseObject.class).getResponseObject().toString(), IpayError.class);

						if(error.getErrorCode().equalsIgnoreCase("504")) {
							showErrorIfSessionActive(
									getString(R.string.oops),
									getString(R.string.error_internet_connection),
									DialogType.CONNECTION,
									504,
									getString(R.string.close)
							);
						} else if(error.getErrorMessage() != null) {
							showError(
									getString(R.string.error),
									error.getErrorMessage(),
									DialogType.ERROR,
									getString(R.string.close)
							);

							finish();
						} else {
							showError(
									getString(R.string.error),
									getString(R.string.error_server),
									DialogType.ERROR,
									getString(R.string.close)
							);

							finish();
						}
					}
				} else {
					showError(
							getString(R.string.error),
							getString(R.string.error_server),
							DialogType.ERROR,
							getString(R.string.close)
					);

					finish();
				}
			}
		});
	}

	private void setupOpenButton() {
		openFdButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(ActFixedDepositList.this, ActOpenFixedDeposit.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Only the left action-bar icon does anything, and it closes the screen; every tap is reported
	 * as handled.
	 */
	public boolean actionBarClick(View v) {
		if(v.getId() == R.id.ivActionBarLeft) {
			finish();
		}

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_fixed_deposit_list);
		hideKeyboardPopupOnStartingUI(findViewById(R.id.lytViewFD));
		setupActionBar(
				getString(R.string.fixed_deposit),
				R.drawable.back,
				true,
				0,
				false
		);

		fixedDeposits = new ArrayList<>();

		initViews();
		setupOpenButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the list whenever the user comes back,
		// for example after opening a new deposit.
		loadFixedDeposits();
	}

	/**
	 * Row adapter over the activity's fixedDeposits list. It caches each row's views in a
	 * ViewHolder tag so that recycled rows skip findViewById.
	 */
	class FixedDepositAdapter extends ArrayAdapter {
		private final Context context;
		private final ArrayList<FixedDepositResponse> items;
		private final int layoutResId;
		private final int defaultPosition = -1;

		public FixedDepositAdapter(Context context, int layoutResId, ArrayList<FixedDepositResponse> items) {
			super(context, layoutResId, items);

			this.context = context;
			this.layoutResId = layoutResId;
			this.items = items;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			View itemView = view;

			// A null view means no row can be recycled, so a new one is inflated and its children
			// are cached. The context must be an Activity for the cast to getLayoutInflater to
			// work.
			if (itemView == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				itemView = inflater.inflate(layoutResId, parent, false);

				holder = new ViewHolder();

				holder.accountNumberText = (TextView) itemView.findViewById(R.id.txtFDAccNo);
				holder.amountText = (TextView) itemView.findViewById(R.id.txtAmount);
				holder.startDateText = (TextView) itemView.findViewById(R.id.txtStartDate);
				holder.maturityLabelText = (TextView) itemView.findViewById(R.id.tvMaturityDate);
				holder.maturityDateText =  (TextView) itemView.findViewById(R.id.txtMaturityDate);

				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}

			if(items.size() > 0) {
				holder.accountNumberText.setText(items.get(position).getAccount());

				String BANK_ACCOUNT_DISPLAY_PATTERN = "{0} {1}";
				String formattedAmount = AmountFormatter.format(items.get(position).getAmount());
				// Joins currency and formatted amount with a space, so currency "USD" with
				// formatted text "1,000.00" gives "USD 1,000.00".
				holder.amountText.setText(MessageFormat.format(BANK_ACCOUNT_DISPLAY_PATTERN, items.get(position).getCurrency(), formattedAmount));
				// Dates arrive as yyyy-MM-dd and are shown as dd/MM/yyyy, with the order of day
				// and year reversed.
				holder.startDateText.setText(DateFormats.convertDatePattern("yyyy-MM-dd", "dd/MM/yyyy", items.get(position).getValueDate()));

				// ROLLOVER and ROLLOVER-PI deposits (any case) show their renewal date, and
				// MATURITY deposits show their maturity date. Any other type leaves the label and
				// date text unchanged.
				if(items.get(position).getMaturityType().equalsIgnoreCase("ROLLOVER") || items.get(position).getMaturityType().equalsIgnoreCase("ROLLOVER-PI")) {
					holder.maturityLabelText.setText(getString(R.string.renewal_date));
					holder.maturityDateText.setText(DateFormats.convertDatePattern("yyyy-MM-dd", "dd/MM/yyyy", items.get(position).getRenewalDate()));
				} else if(items.get(position).getMaturityType().equalsIgnoreCase("MATURITY")) {
					holder.maturityLabelText.setText(getString(R.string.maturity_date));
					holder.maturityDateText.setText(DateFormats.convertDatePattern("yyyy-MM-dd", "dd/MM/yyyy", items.get(position).getMaturityDate()));
				}

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ActFixedDepositList.this, ActFixedDepositDetails.class);
						// The tapped deposit goes to the details screen as JSON under
						// "selectedFD". The final position is captured, so each listener opens its
						// own row's deposit.
						intent.putExtra("selectedFD", new JsonMapper().toJson(items.get(position)));
						startActivity(intent);
					}
				});
			}

			return itemView;
		}

		class ViewHolder {
			TextView accountNumberText;
			TextView amountText;
			TextView startDateText;
			TextView maturityLabelText;
			TextView maturityDateText;
		}
	}
}
