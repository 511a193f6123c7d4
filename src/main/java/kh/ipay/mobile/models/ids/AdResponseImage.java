/*
 * Describes one image of an advertisement: an id, an image value, a smaller variant and a default
 * flag, settable either through the four-argument constructor or through the setters.
 */
package kh.ipay.mobile.models.ids;

public class AdResponseImage {
    private int id;
    private String image;
    private String imageMinified;
    /**
     * Kept as text rather than a boolean, so finding the default image means comparing strings; it
     * is null until set.
     */
    private String isDefault;

    public AdResponseImage(){}

    public AdResponseImage(int id, String image, String imageMinified, String isDefault) {
        this.id = id;
        this.image = image;
        this.imageMinified = imageMinified;
        this.isDefault = isDefault;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageMinified() {
        return imageMinified;
    }

    public void setImageMinified(String imageMinified) {
        this.imageMinified = imageMinified;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }
}
