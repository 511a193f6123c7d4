/*
 * Shows one statement entry read from intent extras: the amount prefixed by its currency, the
 * created date exactly as passed, the description, and a credit or debit label.
 */
package kh.ipay.mobile.ui.history;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import app.util.AmountFormatter;

public class ActStatementDetail extends ActCommon {
    /**
     * Closes the screen; it takes the clicked view as its parameter.
     */
    public void closePopup(View v) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_statement_detail);
        TextView tvAmount = findViewById(R.id.tvAmount);
        TextView tvDate = findViewById(R.id.tvDate);
        TextView tvType = findViewById(R.id.tvType);
        TextView tvDescription = findViewById(R.id.tvDescription);
        // Extras must be present, and the transaction type must be non-null, because type is
        // dereferenced below.
        Bundle b = getIntent().getExtras();
        String amt = b.getString("amount");
        String createdDate = b.getString("createdDate");
        String type = b.getString("transactionType");
        String desc = b.getString("description");
        String currencyType = b.getString("txnCurrencyType");

        // The currency code is prefixed with a space, for example "KHR " followed by the formatted
        // amount.
        tvAmount.setText(currencyType + " " + AmountFormatter.formatAmount(amt));
        tvDate.setText(createdDate);
        tvDescription.setText(desc);
        // Only "C", in either case, is shown as credit; every other value is shown as debit.
        tvType.setText(getString( type.equalsIgnoreCase("C") ? R.string.credit : R.string.debit));

    }
}
