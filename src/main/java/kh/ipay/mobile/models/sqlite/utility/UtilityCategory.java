package kh.ipay.mobile.models.sqlite.utility;

/**
 * One stored utility category row: its id, code (for example TELCO) and description.
 */
public class UtilityCategory {

    private int id;
    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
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
}
