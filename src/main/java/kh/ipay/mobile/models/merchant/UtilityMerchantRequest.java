/*
 * Describes one utility merchant: ids, codes and names for the merchant, its category and its
 * provider, logo data, allowed currencies, account format and label, priority, status, visibility,
 * creation details and several feature flags. It implements Serializable, so an instance can go
 * through Java serialization; every field is a String, an int or a Boolean, and each of those is
 * itself serializable. All accessors are plain getters and setters with no validation or
 * conversion. All flags are held as strings except search, which is a Boolean starting at TRUE.
 */
package kh.ipay.mobile.models.merchant;

import java.io.Serializable;

public class UtilityMerchantRequest implements Serializable {
    /**
     * Held as text; nothing in this class checks an account number against it.
     */
    private String accountFormat;
    /**
     * A single string that this class never splits or parses.
     */
    private String allowedCurrencies;
    private String createdBy;
    /**
     * Kept as text, with no date parsing or formatting here.
     */
    private String createdDate;
    /**
     * This flag, favouriteEnabled, isAdditionalApiRequired and scheduledPaymentEnabled are
     * strings; unlike Purpose, this class has no boolean helper, so callers must compare the text
     * themselves.
     */
    private String extTransactionsEnabled;
    private String favouriteEnabled;
    private String isAdditionalApiRequired;
    private String logo;
    private String logoImagePath;
    private String merchantUtilityCategory;
    private String packageCountIsAvalable;
    /**
     * A string, so sorting on it compares text unless it is parsed first: "10" sorts before "9".
     */
    private String priority;
    private String referenceAccountLabel;
    private String scheduledPaymentEnabled;
    /**
     * A boxed Boolean starting at TRUE rather than null; setSearch(null) is accepted, after which
     * unboxing getSearch() into a boolean throws NullPointerException.
     */
    private Boolean search=Boolean.TRUE;
    private String status;
    private String utilityCategoryCode;
    private String utilityCategoryDescription;
    /**
     * This id and the other two int ids default to 0 when unset, so a 0 cannot be told apart from
     * a missing value.
     */
    private int utilityCategoryId;
    private String utilityCode;
    private int utilityMerchantId;
    private String utilityMerchantName;
    private String utilityProviderCode;
    private int utilityProviderId;
    private String utilityProviderName;
    private String visibility;

    public String getAccountFormat() {
        return accountFormat;
    }

    public String getAllowedCurrencies() {
        return allowedCurrencies;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getExtTransactionsEnabled() {
        return extTransactionsEnabled;
    }

    public String getFavouriteEnabled() {
        return favouriteEnabled;
    }

    public String getIsAdditionalApiRequired() {
        return isAdditionalApiRequired;
    }

    public String getLogo() {
        return logo;
    }

    public String getLogoImagePath() {
        return logoImagePath;
    }

    public String getMerchantUtilityCategory() {
        return merchantUtilityCategory;
    }

    public String getPackageCountIsAvalable() {
        return packageCountIsAvalable;
    }

    public String getPriority() {
        return priority;
    }

    public String getReferenceAccountLabel() {
        return referenceAccountLabel;
    }

    public String getScheduledPaymentEnabled() {
        return scheduledPaymentEnabled;
    }

    /**
     * Returns the Boolean object itself, which can be null after setSearch(null).
     */
    public Boolean getSearch() {
        return search;
    }

    public String getStatus() {
        return status;
    }

    public String getUtilityCategoryCode() {
        return utilityCategoryCode;
    }

    public String getUtilityCategoryDescription() {
        return utilityCategoryDescription;
    }

    public int getUtilityCategoryId() {
        return utilityCategoryId;
    }

    public String getUtilityCode() {
        return utilityCode;
    }

    public int getUtilityMerchantId() {
        return utilityMerchantId;
    }

    public String getUtilityMerchantName() {
        return utilityMerchantName;
    }

    public String getUtilityProviderCode() {
        return utilityProviderCode;
    }

    public int getUtilityProviderId() {
        return utilityProviderId;
    }

    public String getUtilityProviderName() {
        return utilityProviderName;
    }

    public String getVisibility() {
        return visibility;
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
