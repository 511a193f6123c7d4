/*
 * Mutable base for the payment info types, holding display name, logo, amount text and favourite
 * data; subclasses pass an existing instance to the copy constructor and then add their own
 * fields.
 */
package kh.ipay.mobile.models.payment;

public class PaymentCommonInfo {

    private String name;
    private String logo;
    /**
     * Kept as text; no parsing or range check happens here.
     */
    private String amount;
    private boolean isFavourite;
    private int favId;
    private String favNickName;

    public PaymentCommonInfo(){}

    /**
     * Copies each of the six fields one by one; strings are shared references, which is harmless
     * since String is immutable, and passing null throws NullPointerException on the first field
     * read.
     */
    public PaymentCommonInfo(PaymentCommonInfo paymentCommonInfo) {
        this.name = paymentCommonInfo.name;
        this.logo = paymentCommonInfo.logo;
        this.amount = paymentCommonInfo.amount;
        this.isFavourite = paymentCommonInfo.isFavourite;
        this.favId = paymentCommonInfo.favId;
        this.favNickName = paymentCommonInfo.favNickName;
    }

    public String getAmount() {
        return amount;
    }

    public int getFavId() {
        return favId;
    }

    public String getFavNickName() {
        return favNickName;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setFavId(int favId) {
        this.favId = favId;
    }

    public void setFavNickName(String favNickName) {
        this.favNickName = favNickName;
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }
}
