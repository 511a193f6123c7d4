/*
 * Gathers a rating, a transaction id, a merchant id and a merchant branch id into one request
 * object, with no checks.
 */
package kh.ipay.mobile.models.history;

public class TransactionRatingRequest
{
	/**
	 * merchantBranchId is a String while merchantId is an int, and the branch id is never parsed
	 * or checked against the merchant.
	 */
	private String merchantBranchId;
	private int merchantId;
	private int rating;
	private int transactionId;
	
	public String getMerchantBranchId() {
		return merchantBranchId;
	}
	public int getMerchantId() {
		return merchantId;
	}
	public int getRating() {
		return rating;
	}
	public int getTransactionId() {
		return transactionId;
	}
	public void setMerchantBranchId(String merchantBranchId) {
		this.merchantBranchId = merchantBranchId;
	}
	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}
	public void setRating(int rating) {
		this.rating = rating;
	}
	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}
}
