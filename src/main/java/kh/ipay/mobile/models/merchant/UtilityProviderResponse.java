package kh.ipay.mobile.models.merchant;

/**
 * A utility provider; the payment screen only shows its logo, which may be null.
 */
public class UtilityProviderResponse {

    private String logo;

    public String getLogo() {
        return logo;
    }
}
