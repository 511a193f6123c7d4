/*
 * Shows the merchant photos passed in the "photos" intent extra as a grid and opens a single-photo
 * viewer when a tile is tapped. The adapter reports taps through MerchantImageClickListener. The
 * handler then forwards the tapped image, the whole list and the merchant details that it reads
 * from this activity's own launching intent.
 */
package kh.ipay.mobile.ui.merchant.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.profile.MerchantImage;
import kh.ipay.mobile.ui.common.ActCommon;

import merchant.hours.MerchantImageAdapter;
import merchant.hours.MerchantImageClickListener;

public class ActAllMerchantImages extends ActCommon {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void actionBarClick(View view) {
		if (R.id.ivActionBarLeft == view.getId()) {
			onBackPressed();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_all_merchant_images);
		setupActionBar(getString(R.string.title_photos), R.drawable.back, true, 0, false);

		GridView gvPhotos = (GridView) findViewById(R.id.gvPhotos);

		// Declared final so the click listener can capture it, both for the image count and to
		// pass the full list to the viewer.
		final ArrayList<MerchantImage> photos= getIntent().getParcelableArrayListExtra("photos");

		final MerchantImageAdapter adapter = new MerchantImageAdapter(
				ActAllMerchantImages.this, photos, new MerchantImageClickListener() {
			@Override
			public void onImageClick(MerchantImage mMerchantImage, int position) {
				Intent b = new Intent(ActAllMerchantImages.this, ActViewMerchantImage.class);
				b.putExtra("merchantImage", mMerchantImage);
				b.putExtra("merchantName", getIntent().getStringExtra("merchantName"));
				b.putExtra("merchantLogo", getIntent().getStringExtra("merchantLogo"));
				b.putExtra("merchantImageCount", photos.size());
				// Converted to a 1-based index for display, so tapping the first tile sends 1,
				// while merchantImageCount carries the list size.
				b.putExtra("merchantImagePosition", position + 1);
				// Falls back to -1 when the launching intent carried no merchant id.
				b.putExtra("merchantId", getIntent().getIntExtra("merchantId", -1));
				b.putParcelableArrayListExtra("photos",photos );
				startActivity(b);
			}
		});
		gvPhotos.setAdapter(adapter);
	}
}
