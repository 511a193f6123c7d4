/*
 * Pairs a utility merchant code with a name. Both stay null until set, and nothing here checks one
 * against the other.
 */
package kh.ipay.mobile.models.history;

public class CustomerRelatedUtilityMerchant
{
	private String utilityMerchantCode;
	private String utilityMerchantName;
	
	public String getUtilityMerchantCode() {
		return utilityMerchantCode;
	}
	public String getUtilityMerchantName() {
		return utilityMerchantName;
	}
	public void setUtilityMerchantCode(String utilityMerchantCode) {
		this.utilityMerchantCode = utilityMerchantCode;
	}
	public void setUtilityMerchantName(String utilityMerchantName) {
		this.utilityMerchantName = utilityMerchantName;
	}
}
