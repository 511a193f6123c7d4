/*
 * Groups a list of UtilityPackage entries under one category string. The getter returns the stored
 * list and the setter keeps the caller's list, so changes made on either side are shared.
 */
package kh.ipay.mobile.models.merchant;

import java.util.ArrayList;

public class UtilityPackageCategory {


    private String utilityCategory;
    private ArrayList<UtilityPackage> utilityPackages;

    public String getUtilityCategory() {
        return utilityCategory;
    }

    public ArrayList<UtilityPackage> getUtilityPackages() {
        return utilityPackages;
    }

    public void setUtilityCategory(String utilityCategory) {
        this.utilityCategory = utilityCategory;
    }

    public void setUtilityPackages(ArrayList<UtilityPackage> utilityPackages) {
        this.utilityPackages = utilityPackages;
    }
}
