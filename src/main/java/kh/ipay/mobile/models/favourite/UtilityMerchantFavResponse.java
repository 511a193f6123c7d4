/*
 * Describes one utility merchant favourite in full: the merchant with its category and provider,
 * the customer's utility account number, the favourite id, display data such as logos, label,
 * priority and visibility, and a set of text flags. It implements Serializable, and since no field
 * is transient, Java serialization includes every field. Apart from search, every field starts at
 * null or 0 and changes only through its setter, with no validation or cross-field checks.
 */
package kh.ipay.mobile.models.favourite;

import java.io.Serializable;

public class UtilityMerchantFavResponse implements Serializable {
    /**
     * accountFormat is kept as an opaque string, and this class never applies it to
     * utilityAccountNo, so any format check must happen in the caller.
     */
    private String accountFormat;
    /**
     * allowedCurrencies is a single String, not a list, and this class does not define how several
     * currencies are packed into it.
     */
    private String allowedCurrencies;
    private String createdBy;
    /**
     * createdDate is text, not a date type, so this class does no parsing or time zone handling.
     */
    private String createdDate;
    /**
     * These flags are Strings rather than booleans, so callers compare text values. A null flag
     * stays null and must be handled before calling equals on it.
     */
    private String extTransactionsEnabled;
    private String favouriteEnabled;
    /**
     * favouriteId, utilityCategoryId, utilityMerchantId and utilityProviderId are ints, so an
     * unset id reads as 0 and cannot be told apart from a real 0.
     */
    private int favouriteId;
    private String isAdditionalApiRequired;
    private String logo;
    private String logoImagePath;
    private String merchantUtilityCategory;
    private String packageCountIsAvalable;
    /**
     * priority is stored as a String. Compared as text, "10" comes before "9", so numeric ordering
     * needs a parse first.
     */
    private String priority;
    private String purposeType;
    private String referenceAccountLabel;
    private String scheduledPaymentEnabled;
    /**
     * search is the only field with a non-null default, so a new instance reports TRUE until
     * setSearch changes it. Because it is a boxed Boolean, it can be set to null, and unboxing
     * that null into a boolean throws NullPointerException.
     */
    private Boolean search = Boolean.TRUE;
    private String status;
    private String utilityAccountNo;
    /**
     * The category is held as a code, a description and a numeric id, and merchantUtilityCategory
     * adds a fourth string. Setting one does not update the others, so a caller that changes the
     * category must set every field it relies on.
     */
    private String utilityCategoryCode;
    private String utilityCategoryDescription;
    private int utilityCategoryId;
    private String utilityCode;
    private int utilityMerchantId;
    private String utilityMerchantName;
    /**
     * The provider fields follow the same pattern of code, numeric id and name, each set
     * separately.
     */
    private String utilityProviderCode;
    private int utilityProviderId;
    private String utilityProviderName;
    private String visibility;

    public String getAccountFormat() {
        return this.accountFormat;
    }

    public String getAllowedCurrencies() {
        return this.allowedCurrencies;
    }

    public String getCreatedBy() {
        return this.createdBy;
    }

    public String getCreatedDate() {
        return this.createdDate;
    }

    public String getExtTransactionsEnabled() {
        return this.extTransactionsEnabled;
    }

    public String getFavouriteEnabled() {
        return this.favouriteEnabled;
    }

    public int getFavouriteId() {
        return this.favouriteId;
    }

    public String getIsAdditionalApiRequired() {
        return this.isAdditionalApiRequired;
    }

    public String getLogo() {
        return this.logo;
    }

    public String getLogoImagePath() {
        return this.logoImagePath;
    }

    public String getMerchantUtilityCategory() {
        return this.merchantUtilityCategory;
    }

    public String getPackageCountIsAvalable() {
        return this.packageCountIsAvalable;
    }

    public String getPriority() {
        return this.priority;
    }

    public String getPurposeType() {
        return this.purposeType;
    }

    public String getReferenceAccountLabel() {
        return this.referenceAccountLabel;
    }

    public String getScheduledPaymentEnabled() {
        return this.scheduledPaymentEnabled;
    }

    public Boolean getSearch() {
        return this.search;
    }

    public String getStatus() {
        return this.status;
    }

    public String getUtilityAccountNo() {
        return this.utilityAccountNo;
    }

    public String getUtilityCategoryCode() {
        return this.utilityCategoryCode;
    }

    public String getUtilityCategoryDescription() {
        return this.utilityCategoryDescription;
    }

    public int getUtilityCategoryId() {
        return this.utilityCategoryId;
    }

    public String getUtilityCode() {
        return this.utilityCode;
    }

    public int getUtilityMerchantId() {
        return this.utilityMerchantId;
    }

    public String getUtilityMerchantName() {
        return this.utilityMerchantName;
    }

    public String getUtilityProviderCode() {
        return this.utilityProviderCode;
    }

    public int getUtilityProviderId() {
        return this.utilityProviderId;
    }

    public String getUtilityProviderName() {
        return this.utilityProviderName;
    }

    public String getVisibility() {
        return this.visibility;
    }

    public void setAccountFormat(String accountFormat) {
        this.accountFormat = accountFormat;
    }

    public void setAllowedCurrencies(String allowedCurrencies) {
        this.allowedCurrencies = allowedCurrencies;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setExtTransactionsEnabled(String extTransactionsEnabled) {
        this.extTransactionsEnabled = extTransactionsEnabled;
    }

    public void setFavouriteEnabled(String favouriteEnabled) {
        this.favouriteEnabled = favouriteEnabled;
    }

    public void setFavouriteId(int favouriteId) {
        this.favouriteId = favouriteId;
    }

    public void setIsAdditionalApiRequired(String isAdditionalApiRequired) {
        this.isAdditionalApiRequired = isAdditionalApiRequired;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setLogoImagePath(String logoImagePath) {
        this.logoImagePath = logoImagePath;
    }

    public void setMerchantUtilityCategory(String merchantUtilityCategory) {
        this.merchantUtilityCategory = merchantUtilityCategory;
    }

    public void setPackageCountIsAvalable(String packageCountIsAvalable) {
        this.packageCountIsAvalable = packageCountIsAvalable;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setPurposeType(String purposeType) {
        this.purposeType = purposeType;
    }

    public void setReferenceAccountLabel(String referenceAccountLabel) {
        this.referenceAccountLabel = referenceAccountLabel;
    }

    public void setScheduledPaymentEnabled(String scheduledPaymentEnabled) {
        this.scheduledPaymentEnabled = scheduledPaymentEnabled;
    }

    public void setSearch(Boolean search) {
        this.search = search;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUtilityAccountNo(String utilityAccountNo) {
        this.utilityAccountNo = utilityAccountNo;
    }

    public void setUtilityCategoryCode(String utilityCategoryCode) {
        this.utilityCategoryCode = utilityCategoryCode;
    }

    public void setUtilityCategoryDescription(String utilityCategoryDescription) {
        this.utilityCategoryDescription = utilityCategoryDescription;
    }

    public void setUtilityCategoryId(int utilityCategoryId) {
        this.utilityCategoryId = utilityCategoryId;
    }

    public void setUtilityCode(String utilityCode) {
        this.utilityCode = utilityCode;
    }

    public void setUtilityMerchantId(int utilityMerchantId) {
        this.utilityMerchantId = utilityMerchantId;
    }

    public void setUtilityMerchantName(String utilityMerchantName) {
        this.utilityMerchantName = utilityMerchantName;
    }

    public void setUtilityProviderCode(String utilityProviderCode) {
        this.utilityProviderCode = utilityProviderCode;
    }

    public void setUtilityProviderId(int utilityProviderId) {
        this.utilityProviderId = utilityProviderId;
    }

    public void setUtilityProviderName(String utilityProviderName) {
        this.utilityProviderName = utilityProviderName;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
