/*
 * Pairs a gift id with a message text; giftId reads 0 and message null until their setters run.
 */
package kh.ipay.mobile.models.gift;

public class GiftNotification
{
	private int giftId;
	private String message;
	
	public int getGiftId() {
		return giftId;
	}
	public String getMessage() {
		return message;
	}
	public void setGiftId(int giftId) {
		this.giftId = giftId;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
