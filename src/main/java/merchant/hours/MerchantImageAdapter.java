/*
 * Feeds a grid with one square ImageView per merchant image. getView reuses an offered cell or
 * makes a new one, loads the image path with Picasso sized to the cell, and rewires the tap to
 * report the current image and position to the listener.
 */
package merchant.hours;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import kh.ipay.mobile.models.merchant.profile.MerchantImage;

/**
 * Fills a grid with a merchant's photos, one square cell each, loaded from their image paths.
 * Tapping a cell tells the listener which photo and position it was.
 */
public class MerchantImageAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<MerchantImage> images;
    private final MerchantImageClickListener listener;

    public MerchantImageAdapter(Activity activity, List<MerchantImage> images, MerchantImageClickListener listener) {
        this.activity = activity;
        this.images = images;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as no cells. getItem and getView index the list directly, since they
        // are only called for positions below the count.
        return images == null ? 0 : images.size();
    }

    @Override
    public MerchantImage getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // An offered convertView is a cell this adapter made earlier, so the cast holds. A new
        // cell is built only when none is offered.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new SquareImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(false);
        }
        final MerchantImage image = images.get(position);
        String path = image.getImagePath();
        if (path != null && !path.trim().isEmpty()) {
            // fit() waits until the cell is measured and resizes the picture to it, and centerCrop
            // fills the square.
            Picasso.with(activity).load(path).fit().centerCrop().into(imageView);
        } else {
            // With no path, any load still pending into this reused cell is cancelled and the old
            // picture is cleared, so a previous merchant photo cannot show up in it.
            Picasso.with(activity).cancelRequest(imageView);
            imageView.setImageDrawable(null);
        }
        // The listener is set on every bind, so a reused cell reports its current image and
        // position.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick(image, position);
                }
            }
        });
        return imageView;
    }

    /** A grid cell as tall as the column is wide. */
    private static class SquareImageView extends ImageView {
        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measuring with the width spec as the height spec gives a height equal to the width,
            // for example a 120 px column gives a 120 x 120 cell.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
