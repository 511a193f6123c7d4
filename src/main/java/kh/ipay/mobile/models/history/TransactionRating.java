/*
 * Describes the rating state of one transaction: whether it is rated, plus a rating id, status and
 * value.
 */
package kh.ipay.mobile.models.history;

public class TransactionRating
{
	/**
	 * isRated is a String rather than a boolean, so no true or false conversion happens here.
	 */
	private String isRated;
	private int ratingId;
	private String ratingStatus;
	/**
	 * There is no range check, so any int is stored, including 0 before the setter runs.
	 */
	private int ratingValue;
	private int transactionId;
	
	public String getIsRated() {
		return isRated;
	}
	public int getRatingId() {
		return ratingId;
	}
	public String getRatingStatus() {
		return ratingStatus;
	}
	public int getRatingValue() {
		return ratingValue;
	}
	public int getTransactionId() {
		return transactionId;
	}
	public void setIsRated(String isRated) {
		this.isRated = isRated;
	}
	public void setRatingId(int ratingId) {
		this.ratingId = ratingId;
	}
	public void setRatingStatus(String ratingStatus) {
		this.ratingStatus = ratingStatus;
	}
	public void setRatingValue(int ratingValue) {
		this.ratingValue = ratingValue;
	}
	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}
}
