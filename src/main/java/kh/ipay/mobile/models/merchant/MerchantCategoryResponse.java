package kh.ipay.mobile.models.merchant;

import java.util.ArrayList;

/**
 * A merchant category with the merchants listed under it. The list is null when the server sends
 * none.
 */
public class MerchantCategoryResponse {

    private String description;
    private ArrayList<MerchantResponse> merchants;

    public String getDescription() {
        return description;
    }

    public ArrayList<MerchantResponse> getMerchants() {
        return merchants;
    }
}
