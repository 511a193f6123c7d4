package kh.ipay.mobile.models.gift;

/**
 * An occasion a gift voucher can be sent for: its card template and thumbnail images, title
 * and default message, the colour (a Color.parseColor string such as "#RRGGBB") and the
 * amounts offered in each currency.
 */
public class GiftOccasion {
    private int id;
    private String name;
    private String thumbnail;
    private String voucherTemplate;
    private String titleMessage;
    private String colourCode;
    private String defaultMessage;
    private GiftCurrAmt giftAmounts;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getVoucherTemplate() {
        return voucherTemplate;
    }

    public String getTitleMessage() {
        return titleMessage;
    }

    public String getColourCode() {
        return colourCode;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public GiftCurrAmt getGiftAmounts() {
        return giftAmounts;
    }
}
