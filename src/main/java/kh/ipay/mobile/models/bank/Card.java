/*
 * Describes one card as a serializable record: numeric id, type, status, and its number in both
 * masked and plain forms.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class Card implements Serializable {

	private String cardType;
	/**
	 * The masked and plain numbers are separate fields; this class does not derive one from the
	 * other, so each is set on its own.
	 */
	private String maskedCardNumber;
	private String plainCardNo;
	private String status;
	private int id;

	public String getCardType() {
		return cardType;
	}

	public int getId() {
		return id;
	}

	public String getMaskedCardNumber() {
		return maskedCardNumber;
	}

	public String getPlainCardNo() {
		return plainCardNo;
	}

	public String getStatus() {
		return status;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMaskedCardNumber(String maskedCardNumber) {
		this.maskedCardNumber = maskedCardNumber;
	}

	public void setPlainCardNo(String plainCardNo) {
		this.plainCardNo = plainCardNo;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
