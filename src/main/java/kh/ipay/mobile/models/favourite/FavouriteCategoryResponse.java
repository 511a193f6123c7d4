/*
 * Holds a list of Favourite entries and a type string in package-access fields that have no
 * accessors.
 */
package kh.ipay.mobile.models.favourite;

import java.util.ArrayList;

public class FavouriteCategoryResponse {
    ArrayList<Favourite> favourites;
    String type;
}
