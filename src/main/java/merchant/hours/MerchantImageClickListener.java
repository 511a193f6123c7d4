package merchant.hours;

import kh.ipay.mobile.models.merchant.profile.MerchantImage;

/**
 * Told which photo of a {@link MerchantImageAdapter} grid was tapped, and at which position.
 */
public interface MerchantImageClickListener {
    void onImageClick(MerchantImage merchantImage, int position);
}
