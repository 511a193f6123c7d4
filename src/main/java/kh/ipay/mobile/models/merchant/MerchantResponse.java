package kh.ipay.mobile.models.merchant;

/**
 * A merchant as the merchant lists and lookups return it. accountFormat is the "label|regex"
 * text some merchants use for the payer's reference; it is null for most.
 */
public class MerchantResponse {

    private int id;
    private String name;
    private String logoImagePath;
    private String accountFormat;

    public String getAccountFormat() {
        return accountFormat;
    }

    public int getId() {
        return id;
    }

    public String getLogoImagePath() {
        return logoImagePath;
    }

    public String getName() {
        return name;
    }
}
