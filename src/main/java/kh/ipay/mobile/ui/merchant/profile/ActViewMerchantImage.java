/*
 * Shows a merchant's photos one at a time, with the merchant's logo and name, from a list passed
 * in the intent. onCreate binds the views, then loadIntentData reads the extras and shows the
 * starting photo, then setupListeners wires the arrows and the menu. That order matters because
 * the listeners use the photos list and the index that loadIntentData fills in. The arrows move
 * currentIndex through the list, update the "n/total" label and hide an arrow once it reaches its
 * end. The menu's report item opens ActReportMerchantImage for the photo being shown.
 */
package kh.ipay.mobile.ui.merchant.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.profile.MerchantImage;
import kh.ipay.mobile.ui.common.ActCommon;

import image.ImageLoader;

public class ActViewMerchantImage extends ActCommon {

    private ImageView logoView;
    private TextView merchantNameView;
    private ImageView photoView;
    private TextView positionView;
    private ImageView menuButton;
    private ImageView swipeLeftButton;
    private ImageView swipeRightButton;

    private int merchantId;
    /**
     * The photo on screen. Each arrow step replaces it, so the report action sends the id of the
     * photo the user is looking at.
     */
    private MerchantImage merchantImage;
    private ArrayList<MerchantImage> photos;
    /**
     * Zero-based index into photos, whereas the intent's merchantImagePosition is one-based.
     */
    private int currentIndex;

    private void bindViews() {
        logoView = (ImageView) findViewById(R.id.ivMerchantLogo);
        merchantNameView = (TextView) findViewById(R.id.tvMerchantName);

        photoView = (ImageView) findViewById(R.id.ivImage);
        positionView = (TextView) findViewById(R.id.tvPosition);

        menuButton = (ImageView) findViewById(R.id.ivMenu);
        swipeLeftButton = (ImageView) findViewById(R.id.ivSwipeLeft);
        swipeRightButton = (ImageView) findViewById(R.id.ivSwipeRight);
    }

    private void setupListeners() {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is rebuilt and inflated on each tap of the menu button.
                PopupMenu popup = new PopupMenu(ActViewMerchantImage.this, menuButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.merchant_image_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if (id == R.id.report_photo) {
                            Intent intent = new Intent(ActViewMerchantImage.this, ActReportMerchantImage.class);
                            intent.putExtra("imageId", merchantImage.getId());
                            intent.putExtra("merchantId", merchantId);
                            startActivity(intent);
                        }
                        // Returns true for every item, so the click counts as handled even when it
                        // is not the report item.
                        return true;
                    }
                });
                popup.show();
            }
        });

        swipeLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one photo. For example, from index 1 of 3 it moves to index 0, the
                // label reads "1/3", the left arrow hides and the right arrow shows because 0 < 2.
                if (currentIndex > 0) {
                    currentIndex--;
                    merchantImage = photos.get(currentIndex);
                    ImageLoader.with(ActViewMerchantImage.this).load(photos.get(currentIndex).getImagePath()).into(photoView);
                    // Locale.ENGLISH makes the label use ASCII digits whatever the device locale
                    // is.
                    positionView.setText(String.format(Locale.ENGLISH, "%d/%d", currentIndex + 1, photos.size()));
                    if (currentIndex == 0) {
                        swipeLeftButton.setVisibility(View.GONE);
                    }
                    if (currentIndex < photos.size() - 1) {
                        swipeRightButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        swipeRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward one photo. For example, from index 1 of 3 it moves to index 2, the
                // label reads "3/3" and the right arrow hides.
                if (currentIndex < photos.size() - 1) {
                    currentIndex++;
                    merchantImage = photos.get(currentIndex);
                    ImageLoader.with(ActViewMerchantImage.this).load(photos.get(currentIndex).getImagePath()).into(photoView);
                    positionView.setText(String.format(Locale.ENGLISH, "%d/%d", currentIndex + 1, photos.size()));
                    if (currentIndex > 0) {
                        swipeLeftButton.setVisibility(View.VISIBLE);
                    }
                    if (currentIndex == photos.size() - 1) {
                        swipeRightButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void loadIntentData() {
        String merchantLogo = getIntent().getStringExtra("merchantLogo");

        merchantImage = getIntent().getParcelableExtra("merchantImage");
        merchantId = getIntent().getIntExtra("merchantId", -1);

        String merchantName = getIntent().getStringExtra("merchantName");

        // The position extra is one-based and defaults to 0, and currentIndex is set to one less
        // than it.
        int position = getIntent().getIntExtra("merchantImagePosition", 0);
        int imageCount = getIntent().getIntExtra("merchantImageCount", 0);

        photos = getIntent().getParcelableArrayListExtra("photos");
        currentIndex = position - 1;

        // Set data
        ImageLoader.with(this).load(merchantLogo).into(logoView);
        ImageLoader.with(this).load(merchantImage.getImagePath()).into(photoView);
        merchantNameView.setText(merchantName);
        // The first label uses the merchantImageCount extra, while the arrow handlers later use
        // photos.size().
        positionView.setText(String.format(Locale.ENGLISH, "%d/%d", position, imageCount));

        // Sets which arrows show at the start. With 3 images, position 1 hides the left arrow,
        // position 3 hides the right, and position 2 shows both. A count of 1 or less hides both.
        if (imageCount > 1) {
            swipeLeftButton.setVisibility(View.VISIBLE);
            swipeRightButton.setVisibility(View.VISIBLE);
            if (position == 1) {
                swipeLeftButton.setVisibility(View.GONE);
            } else if (position == imageCount) {
                swipeRightButton.setVisibility(View.GONE);
            }
        } else {
            swipeLeftButton.setVisibility(View.GONE);
            swipeRightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles action-bar taps. Only the left icon does anything, and it goes through
     * onBackPressed.
     */
    public void actionBarClick(View view) {
        if (view.getId() == R.id.ivActionBarLeft) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_view_merchant_image);
        setupActionBar(getString(R.string.title_photos), R.drawable.back, true, 0, false);

        bindViews();
        loadIntentData();
        setupListeners();
    }

}
