package kh.ipay.mobile.models.merchant;

import java.io.Serializable;
import java.util.List;

/**
 * A utility category (for example TELCO) with its merchants. Serializable so the category screen
 * can pass it in an Intent.
 */
public class UtilityMerchantCategoryResponse implements Serializable {

    private int id;
    private String code;
    private String description;
    private List<UtilityMerchantRequest> merchantList;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public List<UtilityMerchantRequest> getMerchantList() {
        return merchantList;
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

    public void setMerchantList(List<UtilityMerchantRequest> merchantList) {
        this.merchantList = merchantList;
    }
}
