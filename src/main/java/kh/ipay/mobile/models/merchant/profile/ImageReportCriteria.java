package kh.ipay.mobile.models.merchant.profile;

/**
 * A reason a user can give when reporting a merchant photo. Only criteria with status "A" are
 * offered; the one with code "other" asks for a free-text comment.
 */
public class ImageReportCriteria {

    private int id;
    private String code;
    private String description;
    private String status;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
