/*
 * Shows one standing order built from string intent extras, either to view an existing order or to
 * confirm a new one. The "soReff" extra picks the mode: "CREATE" hides the reference and shows a
 * proceed button, and any other value is shown as the order reference. In CREATE mode the caller
 * gets RESULT_OK from proceed or RESULT_CANCELED from close.
 */
package kh.ipay.mobile.ui.bank.m_banking.standing_order;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kh.ipay.mobile.R;

public class ActStandingOrderDetails extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_standing_order_details);

		TextView soReffTV = (TextView) findViewById(R.id.tvSOReff);
		TextView fromAccTV = (TextView) findViewById(R.id.tvFromAcc);
		TextView toAccTV = (TextView) findViewById(R.id.tvToAcc);
		TextView amountTV = (TextView) findViewById(R.id.tvAmount);
		TextView startDateTV = (TextView) findViewById(R.id.tvStartDate);
		TextView endDateTV = (TextView) findViewById(R.id.tvEndDate);
		TextView frequencyTV = (TextView) findViewById(R.id.tvFrequency);
		TextView soTitleTV = (TextView) findViewById(R.id.tvSoTitle);

		ImageView closeBTN = (ImageView) findViewById(R.id.btnClose);
		Button proceedBTN = (Button) findViewById(R.id.btnProceed);

		// Both mode and frequency are compared with equals, so their extras must be present or
		// those calls throw a NullPointerException.
		Bundle extras = getIntent().getExtras();
		// Holds the order reference, or "CREATE" when confirming a new order
		final String mode = extras.getString("soReff");
		String fromAcc = extras.getString("fromAcc");
		String toAcc = extras.getString("toAcc");
		String amount = extras.getString("amount");
		String startDate = extras.getString("startDate");
		String endDate = extras.getString("endDate");
		String frequency = extras.getString("frequency");

		// Codes D, W, M and Y map to localized labels; any other code leaves the frequency view
		// with its layout text.
		if (frequency.equals("D")) {
			frequencyTV.setText(getString(R.string.daily));
		}
		else if (frequency.equals("W")) {
			frequencyTV.setText(getString(R.string.weekly));
		}
		else if (frequency.equals("M")) {
			frequencyTV.setText(getString(R.string.monthly));
		}
		else if (frequency.equals("Y")) {
			frequencyTV.setText(getString(R.string.yearly));
		}

		// A new order has no reference yet, so the reference and its title are hidden and only
		// this mode can confirm.
		if (mode.equals("CREATE")) {
			soReffTV.setVisibility(View.GONE);
			soTitleTV.setVisibility(View.GONE);
			proceedBTN.setVisibility(View.VISIBLE);

			proceedBTN.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The calling screen reads RESULT_OK as the user confirming the order.
					setResult(RESULT_OK);
					finish();
				}

			});
		}
		else {
			soReffTV.setVisibility(View.VISIBLE);
			soTitleTV.setVisibility(View.VISIBLE);
			soReffTV.setText(mode);
			proceedBTN.setVisibility(View.GONE);
		}

		fromAccTV.setText(fromAcc);
		toAccTV.setText(toAcc);
		amountTV.setText(amount);
		startDateTV.setText(startDate);
		endDateTV.setText(endDate);


		closeBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only CREATE mode sets a result on close; when viewing an existing order, finish
				// returns without one.
				if (mode.equals("CREATE")) {
					setResult(RESULT_CANCELED);
				}

				finish();
			}
		});

	}
}
