/*
 * Shows one notification from intent extras (title, body, and either a date or an image URL) in
 * one of two layouts, chosen by whether the image extra is non-empty. In the image layout the
 * picture is loaded with Picasso, and tapping it opens showZoomDialog, which loads the same URL
 * into a larger dialog. In both layouts the dismiss control closes the screen. For a notification
 * titled "Device logging out", it also clears the session and opens the main screen.
 */
package kh.ipay.mobile.ui.notifications;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import kh.ipay.mobile.R;
import kh.ipay.mobile.ui.common.ActCommon;

import com.squareup.picasso.Picasso;

import androidx.core.content.ContextCompat;

public class ActNotificationPopUp extends ActCommon{
	/**
	 * Image URL from the intent, read in onCreate; showZoomDialog relies on it already being set.
	 */
	String img;

	public void showZoomDialog() {
		final Dialog dialog = new Dialog(this);
		// Touches outside do not close the zoomed view; the close icon dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.act_popup_zoom_notification);

		Drawable layerDrawable = ContextCompat.getDrawable(this, R.drawable.trnsprn_dialog_box);

		// The background is inset by 30 px on the left and right and 100 px on the top and bottom,
		// so the picture keeps a margin from the screen edges while the window spans the full
		// width.
		InsetDrawable insetDrawable = new InsetDrawable(layerDrawable, 30, 100, 30, 100);
		dialog.getWindow().setBackgroundDrawable(insetDrawable);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams
				.WRAP_CONTENT);

		ImageView ivZoomImg = (ImageView) dialog.findViewById(R.id.ivZoomImage);
		ImageView ivClose = (ImageView) dialog.findViewById(R.id.btn_close);

		Picasso.with(this).load(img).into(ivZoomImg);

		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		img = getIntent().getStringExtra("image");
		final View btnOK;
		if (img != null && !img.isEmpty()) {
			setContentView(R.layout.act_notification_popup_image);
			final ImageView ivImg = (ImageView) findViewById(R.id.ivImage);
			final TextView tvTitle = (TextView) findViewById(R.id.tvNotificationHeader);
			final TextView tvBody = (TextView) findViewById(R.id.tvNotificationMessage);
			btnOK = (Button) findViewById(R.id.btnClose);

			Picasso.with(this).load(img).into(ivImg);
			tvTitle.setText(getIntent().getStringExtra("title"));
			tvBody.setText(getIntent().getStringExtra("body"));

			ivImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showZoomDialog();
				}
			});
			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					// The logout check compares the displayed title exactly, so only that exact
					// wording and case clears the session.
					if (tvTitle.getText().toString().equals("Device logging out")) {
						app.getSession().clearSession();
						openMainScreen();
					}
				}
			});
		} else {
			setContentView(R.layout.act_notification_pop_up);
			final TextView tvDate = (TextView) findViewById(R.id.tvNotificationDate);
			final TextView tvTitle = (TextView) findViewById(R.id.tvNotificationHeader);
			final TextView tvBody = (TextView) findViewById(R.id.tvNotificationMessage);
			btnOK = (TextView) findViewById(R.id.tvDismiss);

			// If setting the date throws, the date view is made invisible (keeping its space) and
			// the rest of the screen still loads.
			try {
				tvDate.setText(getIntent().getStringExtra("date"));
			} catch (Exception e) {
				tvDate.setVisibility(View.INVISIBLE);
				e.printStackTrace();
			}

			tvTitle.setText(getIntent().getStringExtra("title"));
			tvBody.setText(getIntent().getStringExtra("body"));

			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					// Same exact-title logout rule as the image layout: after closing, the session
					// is cleared and the main screen opened.
					if (tvTitle.getText().toString().equals("Device logging out")) {
						app.getSession().clearSession();
						openMainScreen();
					}
				}
			});
		}
	}
}
