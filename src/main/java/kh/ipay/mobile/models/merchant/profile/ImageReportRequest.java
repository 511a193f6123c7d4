package kh.ipay.mobile.models.merchant.profile;

/**
 * Report of a merchant photo: which image, which criterion, and the user's comment.
 */
public class ImageReportRequest {

    private String comment;
    private int criteriaId;
    private int imageId;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCriteriaId(int criteriaId) {
        this.criteriaId = criteriaId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
