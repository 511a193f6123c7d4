/*
 * Carries the details of one gift voucher: amount and currency, a giftFrom label, a message, an
 * occationId and the payee by email, mobile number, type or upid. It is a mutable holder with no
 * checks, so each field keeps whatever its setter last stored.
 */
package kh.ipay.mobile.models.gift;

import java.io.Serializable;

/**
 * Every field is a String or an int, so an instance can go through Java object serialization
 * without extra handling.
 */
public class GiftVoucher implements Serializable
{
	/**
	 * Amount stays a String, so no number parsing or rounding happens here.
	 */
	private String amount;
	private String currency;
	private String giftFrom;
	private String message;
	private int occationId;
	private String payeeEmail;
	private String payeeMobileNo;
	private String payeeType;
	private String payeeUpid;
	
	public String getAmount() {
		return amount;
	}
	public String getCurrency() {
		return currency;
	}
	public String getGiftFrom() {
		return giftFrom;
	}
	public String getMessage() {
		return message;
	}
	public int getOccationId() {
		return occationId;
	}
	public String getPayeeEmail() {
		return payeeEmail;
	}
	public String getPayeeMobileNo() {
		return payeeMobileNo;
	}
	public String getPayeeType() {
		return payeeType;
	}
	public String getPayeeUpid() {
		return payeeUpid;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setGiftFrom(String giftFrom) {
		this.giftFrom = giftFrom;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setOccationId(int occationId) {
		this.occationId = occationId;
	}
	public void setPayeeEmail(String payeeEmail) {
		this.payeeEmail = payeeEmail;
	}
	public void setPayeeMobileNo(String payeeMobileNo) {
		this.payeeMobileNo = payeeMobileNo;
	}
	public void setPayeeType(String payeeType) {
		this.payeeType = payeeType;
	}
	public void setPayeeUpid(String payeeUpid) {
		this.payeeUpid = payeeUpid;
	}
}
