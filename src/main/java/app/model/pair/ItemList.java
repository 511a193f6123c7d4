/*
 * Value object holding its own copy of a PairKey list, a count and a flag. equals and hashCode use
 * the list and the flag but not the count, while matchesItems compares the list alone.
 */
package app.model.pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to represent an item list.
 */
final class ItemList {
    private final List<PairKey> items;
    private final int count;
    private final boolean isSmoked;

    ItemList(List<PairKey> items, int count, boolean isSmoked) {
        // Copies the list so later changes to the caller's list leave this one unchanged; a null
        // list throws NullPointerException.
        this.items = new ArrayList<>(items);
        this.count = count;
        this.isSmoked = isSmoked;
    }

    List<PairKey> getItems() {
        return items;
    }

    int getCount() {
        return count;
    }

    boolean matchesItems(List<PairKey> items) {
        return this.items.equals(items);
    }

    @Override
    public boolean equals(Object ob) {
        if (ob instanceof ItemList) {
            ItemList item = (ItemList) ob;
            return items.equals(item.getItems()) && isSmoked == item.isSmoked;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return items.hashCode() ^ Boolean.valueOf(isSmoked).hashCode();
    }

    @Override
    public String toString() {
        return "{ " + items + " }";
    }
}
