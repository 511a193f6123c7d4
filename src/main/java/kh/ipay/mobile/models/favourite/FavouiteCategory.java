/*
 * Pairs a type string with a list of Favourite entries.
 */
package kh.ipay.mobile.models.favourite;

import java.util.List;

public class FavouiteCategory {
    private List<Favourite> favouriteResponses;
    private String type;

    public List<Favourite> getFavouriteResponses() {
        return this.favouriteResponses;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Stores the given list reference rather than a copy, so later changes to the caller's list
     * show through getFavouriteResponses.
     */
    public void setFavouriteResponses(List<Favourite> favouriteResponses) {
        this.favouriteResponses = favouriteResponses;
    }

    public void setType(String type) {
        this.type = type;
    }
}
