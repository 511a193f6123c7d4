/*
 * Value key built from two ZXing DataCharacter halves and a FinderPattern, any of which may be
 * null, plus a flag. equals and hashCode compare first, second and value through the null-tolerant
 * helpers and leave the flag out, so two keys that differ only in isSmoked are equal and hash
 * alike.
 */
package app.model.pair;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

/**
 * A class to represent a pair key.
 */
final class PairKey {
    private final DataCharacter first;
    private final DataCharacter second;
    private final FinderPattern value;
    private final boolean isSmoked;

    PairKey(DataCharacter first, DataCharacter second, FinderPattern value, boolean isSmoked) {
        this.first = first;
        this.second = second;
        this.value = value;
        this.isSmoked = isSmoked;
    }

    private static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    private static int objectHash(Object o) {
        return (o == null) ? 0 : o.hashCode();
    }

    FinderPattern getValue() {
        return value;
    }

    DataCharacter getFirst() {
        return first;
    }

    DataCharacter getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PairKey) {
            final PairKey other = (PairKey) obj;
            return areEqual(first, other.first) &&
                    areEqual(second, other.second) &&
                    areEqual(value, other.value);
        } else {
            return false;
        }
    }

    public boolean hasNoSecond() {
        return second == null;
    }

    @Override
    public int hashCode() {
        // XOR is order-insensitive, so keys with first and second swapped hash the same while
        // equals still tells them apart; a null field contributes 0.
        return objectHash(first) ^ objectHash(second) ^ objectHash(value);
    }

    @Override
    public String toString() {
        // Prints the finder pattern as its getValue() number, or null when there is none.
        return "[ " + first + " , " + second + " : " + ((value == null) ? "null" : value.getValue()) + " ]";
    }
}
