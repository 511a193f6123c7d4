/*
 * Holds one gift voucher record: its id and giftRef, amount, currency, giftFrom, sender and
 * receiver contacts, status, title, created date, colour code and voucher template. It is a
 * mutable holder. Each getter returns the field as last set, and nothing validates or converts
 * values, so dates, amounts and colour codes stay as raw Strings.
 */
package kh.ipay.mobile.models.gift;

import java.io.Serializable;

/**
 * With only String and int fields, a whole instance can be written and restored by Java object
 * serialization.
 */
public class GiftVoucherResponse implements Serializable
{
	private String amount;
	private String colourCode;
	/**
	 * No date parsing happens here, so callers get the text exactly as it was stored.
	 */
	private String createdDate;
	private String currency;
	private String giftFrom;
	private String giftRef;
	/**
	 * This is the only numeric field, and it is 0 until setId runs, so an id of 0 cannot be told
	 * apart from an unset one.
	 */
	private int id;
	private String message;
	private String receiverEmail;
	private String receiverMobile;
	private String senderMobile;
	private String status;
	private String title;
	private String voucherTemplate;
	
	public String getAmount() {
		return amount;
	}
	public String getColourCode() {
		return colourCode;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public String getCurrency() {
		return currency;
	}
	public String getGiftFrom() {
		return giftFrom;
	}
	public String getGiftRef() {
		return giftRef;
	}
	public int getId() {
		return id;
	}
	public String getMessage() {
		return message;
	}
	public String getReceiverEmail() {
		return receiverEmail;
	}
	public String getReceiverMobile() {
		return receiverMobile;
	}
	public String getSenderMobile() {
		return senderMobile;
	}
	public String getStatus() {
		return status;
	}
	public String getTitle() {
		return title;
	}
	public String getVoucherTemplate() {
		return voucherTemplate;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public void setColourCode(String colourCode) {
		this.colourCode = colourCode;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setGiftFrom(String giftFrom) {
		this.giftFrom = giftFrom;
	}
	public void setGiftRef(String giftRef) {
		this.giftRef = giftRef;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setReceiverEmail(String receiverEmail) {
		this.receiverEmail = receiverEmail;
	}
	public void setReceiverMobile(String receiverMobile) {
		this.receiverMobile = receiverMobile;
	}
	public void setSenderMobile(String senderMobile) {
		this.senderMobile = senderMobile;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setVoucherTemplate(String voucherTemplate) {
		this.voucherTemplate = voucherTemplate;
	}
}
