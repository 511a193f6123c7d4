/*
 * Describes one favourite entry by id, name, a visibility flag and two logo strings, all kept as
 * text.
 */
package kh.ipay.mobile.models.favourite;

public class Favourite {
    /**
     * These fields have package access, so classes in this package can read and write them without
     * the accessors.
     */
    String id;
    /**
     * Held as a String rather than a boolean, so any text or null is accepted. Under JavaBean
     * naming, getIsVisible exposes a property named isVisible.
     */
    String isVisible;
    String logo;
    String logoImagePath;
    String name;

    public String getId() {
        return this.id;
    }

    public String getIsVisible() {
        return this.isVisible;
    }

    public String getLogo() {
        return this.logo;
    }

    public String getLogoImagePath() {
        return this.logoImagePath;
    }

    public String getName() {
        return this.name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsVisible(String isVisible) {
        this.isVisible = isVisible;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoImagePath(String logoImagePath) {
        this.logoImagePath = logoImagePath;
    }

    public void setName(String name) {
        this.name = name;
    }
}
