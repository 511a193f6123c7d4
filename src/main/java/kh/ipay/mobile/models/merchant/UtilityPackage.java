/*
 * Describes one utility package: an int id, a name, a category, an amount, a currency type and a
 * discount flag, each with a plain getter and setter. The amount is stored as a string, so the
 * caller must read it together with the currency type and parse it before any arithmetic. The id
 * defaults to 0.
 */
package kh.ipay.mobile.models.merchant;

public class UtilityPackage {

    private String currencyType;
    private int id;
    /**
     * A text flag with no boolean helper; callers compare the string themselves.
     */
    private String isDiscountEnable;
    private String packageAmount;
    private String packageCategory;
    private String packageName;

    public String getCurrencyType() {
        return currencyType;
    }

    public int getId() {
        return id;
    }

    public String getIsDiscountEnable() {
        return isDiscountEnable;
    }

    public String getPackageAmount() {
        return packageAmount;
    }

    public String getPackageCategory() {
        return packageCategory;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsDiscountEnable(String isDiscountEnable) {
        this.isDiscountEnable = isDiscountEnable;
    }

    public void setPackageAmount(String packageAmount) {
        this.packageAmount = packageAmount;
    }

    public void setPackageCategory(String packageCategory) {
        this.packageCategory = packageCategory;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
