/*
 * Returns two answers as strings: whether bill presentment exists and whether a customer favourite
 * exists. Because they are text rather than booleans, they must be compared by value, and either
 * may be null.
 */
package kh.ipay.mobile.models.merchant;

public class IsFavAndBillResponse {
    private String isBillpresentmentExists;
    private String isCustomerFavouriteExists;

    public String getIsBillpresentmentExists() {
        return isBillpresentmentExists;
    }

    public String getIsCustomerFavouriteExists() {
        return isCustomerFavouriteExists;
    }

    public void setIsBillpresentmentExists(String isBillpresentmentExists) {
        this.isBillpresentmentExists = isBillpresentmentExists;
    }

    public void setIsCustomerFavouriteExists(String isCustomerFavouriteExists) {
        this.isCustomerFavouriteExists = isCustomerFavouriteExists;
    }
}
