/*
 * Callback for a merchant item click, given the merchant request and its list position.
 */
package app.merchant;

import kh.ipay.mobile.models.merchant.UtilityMerchantRequest;

public interface OnMerchantClickListener {
    public void onMerchantClick(UtilityMerchantRequest merchant, int position);
}
