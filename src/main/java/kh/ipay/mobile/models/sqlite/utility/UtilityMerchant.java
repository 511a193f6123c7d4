package kh.ipay.mobile.models.sqlite.utility;

/**
 * Plain holder for one utility merchant record. The two ids are primitive ints, so an id that was
 * never set reads as 0. The string fields stay null until set. No setter checks or converts its
 * value; a maintainer adding rules must put them here.
 */
public class UtilityMerchant {
	
	private String logo;
	private String merchantUtilityCategory;
	private String referenceAccountLabel;
	private String utilityCode;
	/**
	 * Defaults to 0 when unset, so 0 cannot be told apart from a missing id.
	 */
	private int utilityMerchantId;
	private String utilityMerchantName;
	private int utilityProviderId;
	/**
	 * @return the logo
	 */
	public String getLogo() {
		return logo;
	}
	/**
	 * @return the merchantUtilityCategory
	 */
	public String getMerchantUtilityCategory() {
		return merchantUtilityCategory;
	}
	/**
	 * @return the referenceAccountLabel
	 */
	public String getReferenceAccountLabel() {
		return referenceAccountLabel;
	}
	/**
	 * @return the utilityCode
	 */
	public String getUtilityCode() {
		return utilityCode;
	}
	/**
	 * @return the utilityMerchantId
	 */
	public int getUtilityMerchantId() {
		return utilityMerchantId;
	}
	/**
	 * @return the utilityMerchantName
	 */
	public String getUtilityMerchantName() {
		return utilityMerchantName;
	}
	/**
	 * @return the utilityProviderId
	 */
	public int getUtilityProviderId() {
		return utilityProviderId;
	}
	/**
	 * @param logo the logo to set
	 */
	public void setLogo(String logo) {
		this.logo = logo;
	}
	/**
	 * @param merchantUtilityCategory the merchantUtilityCategory to set
	 */
	public void setMerchantUtilityCategory(String merchantUtilityCategory) {
		this.merchantUtilityCategory = merchantUtilityCategory;
	}
	/**
	 * @param referenceAccountLabel the referenceAccountLabel to set
	 */
	public void setReferenceAccountLabel(String referenceAccountLabel) {
		this.referenceAccountLabel = referenceAccountLabel;
	}
	/**
	 * @param utilityCode the utilityCode to set
	 */
	public void setUtilityCode(String utilityCode) {
		this.utilityCode = utilityCode;
	}
	/**
	 * @param utilityMerchantId the utilityMerchantId to set
	 */
	public void setUtilityMerchantId(int utilityMerchantId) {
		this.utilityMerchantId = utilityMerchantId;
	}
	/**
	 * @param utilityMerchantName the utilityMerchantName to set
	 */
	public void setUtilityMerchantName(String utilityMerchantName) {
		this.utilityMerchantName = utilityMerchantName;
	}
	/**
	 * @param utilityProviderId the utilityProviderId to set
	 */
	public void setUtilityProviderId(int utilityProviderId) {
		this.utilityProviderId = utilityProviderId;
	}
	
	
	

}
