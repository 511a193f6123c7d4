package kh.ipay.mobile.models.standingorder;

import java.io.Serializable;

/**
 * Standing order as shown to the user. It implements Serializable, so any field added must also be
 * serializable. Every field, including amount and both dates, is kept as the text it was set with.
 * Nothing here parses or checks format, so callers must agree on the amount, date and frequency
 * formats.
 */
public class StandingOrderDetail implements Serializable {

	/**
	 * Kept as text, so no rounding or currency handling happens here.
	 */
	private String amount;
	private String currencyType;
	private String endDate;
	private String frequency;
	private String fromAccountNo;
	private String payer;
	private String startDate;
	private String status;
	/**
	 * Reference that ties this detail to the stoReference returned in StandingOrderResponse.
	 */
	private String stoReference;
	private String toAccountNo;
	private String type;
	/**
	 * @return the amount
	 */
	public String getAmount() {
		return amount;
	}
	/**
	 * @return the currencyType
	 */
	public String getCurrencyType() {
		return currencyType;
	}
	/**
	 * @return the endDate
	 */
	public String getEndDate() {
		return endDate;
	}
	/**
	 * @return the frequency
	 */
	public String getFrequency() {
		return frequency;
	}
	/**
	 * @return the fromAccountNo
	 */
	public String getFromAccountNo() {
		return fromAccountNo;
	}
	/**
	 * @return the payer
	 */
	public String getPayer() {
		return payer;
	}
	/**
	 * @return the startDate
	 */
	public String getStartDate() {
		return startDate;
	}
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}
	/**
	 * @return the stoReference
	 */
	public String getStoReference() {
		return stoReference;
	}
	/**
	 * @return the toAccountNo
	 */
	public String getToAccountNo() {
		return toAccountNo;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param amount the amount to set
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}
	/**
	 * @param currencyType the currencyType to set
	 */
	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}
	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	/**
	 * @param frequency the frequency to set
	 */
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
	/**
	 * @param fromAccountNo the fromAccountNo to set
	 */
	public void setFromAccountNo(String fromAccountNo) {
		this.fromAccountNo = fromAccountNo;
	}
	/**
	 * @param payer the payer to set
	 */
	public void setPayer(String payer) {
		this.payer = payer;
	}
	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * @param stoReference the stoReference to set
	 */
	public void setStoReference(String stoReference) {
		this.stoReference = stoReference;
	}
	/**
	 * @param toAccountNo the toAccountNo to set
	 */
	public void setToAccountNo(String toAccountNo) {
		this.toAccountNo = toAccountNo;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	

	
}
