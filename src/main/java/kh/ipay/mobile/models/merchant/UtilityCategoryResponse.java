/*
 * Package-private response code and category list, with no accessors.
 */
package kh.ipay.mobile.models.merchant;

import java.util.ArrayList;

public class UtilityCategoryResponse {


    String responseCode;
    ArrayList<UtilityMerchantCategoryResponse>responseObject;
}
