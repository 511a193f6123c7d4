/*
 * Three currency codes, each holding its code text for toString and equalsName.
 */
package kh.ipay.mobile.models.payment;

public enum CurrencyTypes {

    USD("USD"),
    THB("THB"),
    KHR("KHR");

    private final String name;

    CurrencyTypes(String name){
        this.name = name;
    }

    /**
     * Case-sensitive match; null returns false.
     */
    public boolean equalsName(String otherName) {
        return (otherName != null) && name.equals(otherName);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
