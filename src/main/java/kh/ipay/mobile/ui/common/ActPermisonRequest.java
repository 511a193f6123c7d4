/*
 * Shows a title and message passed as the "title" and "message" extras, with accept and not-now
 * choices. Accept finishes with RESULT_OK and an empty intent. Not now starts ActHomeTabs instead
 * of returning a result. Back presses are ignored, so one of the buttons must be used.
 * loadPrivacyPolicy opens ActPrivacyPolicy on top.
 */
package kh.ipay.mobile.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kh.ipay.mobile.R;

public class ActPermisonRequest extends ActCommon {

	private TextView titleText;
	private TextView messageText;
	private TextView acceptButton;
	private TextView notNowButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_permison_request);
		titleText = (TextView) findViewById(R.id.tvTitle);
		messageText = (TextView) findViewById(R.id.tvMessage);
		acceptButton = (TextView) findViewById(R.id.btnAccept);
		notNowButton = (TextView) findViewById(R.id.btnNotNow);

		titleText.setText(getIntent().getStringExtra("title"));
		messageText.setText(getIntent().getStringExtra("message"));
		getIntent().getIntExtra("requestCode", 0);

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		notNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(ActPermisonRequest.this, ActHomeTabs.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if ActHomeTabs is already in the task, the
				// activities above it, this one included, are finished.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed so the prompt cannot be skipped.
		return;
	}

	public void loadPrivacyPolicy (View v) {

		Intent intent = new Intent(ActPermisonRequest.this, ActPrivacyPolicy.class);
		startActivity(intent);
	}
}
