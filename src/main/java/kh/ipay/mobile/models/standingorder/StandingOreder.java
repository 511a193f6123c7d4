package kh.ipay.mobile.models.standingorder;

/**
 * Standing order fields set when creating an order. Unlike StandingOrderDetail, this class is not
 * Serializable.
 */
public class StandingOreder {
	
	private String amount;
	private String currencyType;
	private String endDate;
	private String frequency;
	private String payeeAccountNo;
	/**
	 * An int, so an unset bank id reads as 0, not null.
	 */
	private int payeeBankId;
	private String payer;
	private String startDate;
	/**
	 * @return the amount
	 */
	public String getAmount() {
		// Amount and dates are returned as stored text, with no parsing or validation.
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
	 * @return the payeeAccountNo
	 */
	public String getPayeeAccountNo() {
		return payeeAccountNo;
	}
	/**
	 * @return the payeeBankId
	 */
	public int getPayeeBankId() {
		return payeeBankId;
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
	 * @param payeeAccountNo the payeeAccountNo to set
	 */
	public void setPayeeAccountNo(String payeeAccountNo) {
		this.payeeAccountNo = payeeAccountNo;
	}
	/**
	 * @param payeeBankId the payeeBankId to set
	 */
	public void setPayeeBankId(int payeeBankId) {
		this.payeeBankId = payeeBankId;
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

}
