/*
 * Holds a maximum and a minimum search range as two strings, each read and written through a plain
 * getter and setter with no parsing or checking.
 */
package kh.ipay.mobile.models.merchant;

public class NearbyMerchantRange {

    /**
     * Package-private and null until set, so same-package code can also read it directly.
     */
    String merrchantSearchRangeMax;
    String merrchantSearchRangeMin;

    public String getMerrchantSearchRangeMax() {
        return merrchantSearchRangeMax;
    }

    public String getMerrchantSearchRangeMin() {
        return merrchantSearchRangeMin;
    }

    public void setMerrchantSearchRangeMax(String merrchantSearchRangeMax) {
        this.merrchantSearchRangeMax = merrchantSearchRangeMax;
    }

    public void setMerrchantSearchRangeMin(String merrchantSearchRangeMin) {
        this.merrchantSearchRangeMin = merrchantSearchRangeMin;
    }
}
