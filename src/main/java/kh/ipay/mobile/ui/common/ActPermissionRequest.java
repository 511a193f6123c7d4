/*
 * Asks for a permission using the "title" and "message" extras and reports the answer back to the
 * caller. Both buttons act only when the "requestCode" extra is 1048. Accept stores the grant in
 * preferences and returns RESULT_OK; not now returns RESULT_CANCELED. Back is ignored, and for any
 * other request code neither button does anything.
 */
package kh.ipay.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kh.ipay.mobile.R;

public class ActPermissionRequest extends ActCommon {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_permission_request);
		TextView titleText = (TextView) findViewById(R.id.tvTitle);
		TextView messageText = (TextView) findViewById(R.id.tvMessage);
		TextView acceptButton = (TextView) findViewById(R.id.btnAccept);
		TextView notNowButton = (TextView) findViewById(R.id.btnNotNow);

		titleText.setText(getIntent().getStringExtra("title"));
		messageText.setText(getIntent().getStringExtra("message"));
		// A missing extra reads as 0, so without it neither button responds.
		final int requestCode = getIntent().getIntExtra("requestCode", 0);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (requestCode == 1048) {

					// The grant is saved before finishing, so it is already stored when the caller
					// receives the result.
					app.getPreferences().setPermissionGranted();
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

		notNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (requestCode == 1048) {

					Intent intent = new Intent();
					setResult(Activity.RESULT_CANCELED, intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back does nothing, so the result comes only from the buttons.
		return;
	}

	public void loadPrivacyPolicy (View v) {

		Intent intent = new Intent(ActPermissionRequest.this, ActPrivacyPolicy.class);
		startActivity(intent);
	}

}
