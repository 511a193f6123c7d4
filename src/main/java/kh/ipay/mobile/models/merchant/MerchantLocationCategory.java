/*
 * Groups merchant locations under one category with its code, description, icon name and id. It
 * also holds two fields that have no serialized form here: a selection flag and a decoded icon
 * bitmap. All fields are package-private, so classes in this package can read or change them
 * without going through the accessors.
 */
package kh.ipay.mobile.models.merchant;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class MerchantLocationCategory {
    String categoryIcon;
    String code;
    String description;
    int id;
    ArrayList<MerchantLocation> merchants;

    /**
     * A boxed Boolean that starts at false, so getSelect returns false for a new object. After
     * setSelect(null) it returns null, and unboxing that null into a boolean throws.
     */
    Boolean select = false;
    /**
     * The transient modifier keeps the bitmap out of Java serialization, so after deserialization
     * it is null and must be set again through setIcon.
     */
    transient Bitmap icon;

    public String getCategoryIcon() {
        return categoryIcon;
    }

    public void setCategoryIcon(String categoryIcon) {
        this.categoryIcon = categoryIcon;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<MerchantLocation> getMerchants() {
        return merchants;
    }

    public void setMerchants(ArrayList<MerchantLocation> merchants) {
        this.merchants = merchants;
    }

    public Boolean getSelect() {
        return select;
    }

    public void setSelect(Boolean select) {
        this.select = select;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

}
