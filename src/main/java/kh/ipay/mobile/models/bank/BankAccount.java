/*
 * Holds one bank account as a serializable record: two account number fields, bank name and logo,
 * currency, available amount, nickname, status, an id, an upId, and several markers named is...
 * kept as Strings. No value is parsed or checked here, so amounts stay text and the markers mean
 * whatever the code filling them puts in.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class BankAccount implements Serializable {

	/**
	 * accountNo and bankAccountNumber are separate fields set independently; nothing here keeps
	 * them in step.
	 */
	private String accountNo;
	/**
	 * The amount is text, so arithmetic or comparison first needs parsing by the caller; null
	 * means it was never set.
	 */
	private String availableAmmount;
	private String bankAccountNumber;
	private String bankName;
	private String currency;
	private String fullKycStatus;
	/**
	 * The id is a String, not a number, so leading zeros or non-digit characters survive exactly
	 * as given.
	 */
	private String ipayCustomerBankAccountId;
	private String isDba;
	private String isDefault;
	/**
	 * Like isDba, isDefault and isVerified, this is text rather than a boolean, so a null check is
	 * needed before comparing its value.
	 */
	private String isSavingsScheme;
	private String isVerified;
	private String logo;
	private String nickname;
	private String status;
	private String upId;

	public String getAccountNo() {
		return accountNo;
	}

	public String getAvailableAmmount() {
		return availableAmmount;
	}

	public String getBankAccountNumber() {
		return bankAccountNumber;
	}

	public String getBankName() {
		return bankName;
	}

	
	public String getCurrency() {
		return currency;
	}

	public String getFullKycStatus() {
		return fullKycStatus;
	}

	public String getIpayCustomerBankAccountId() {
		return ipayCustomerBankAccountId;
	}

	public String getIsDba() {
		return isDba;
	}

	public String getIsDefault() {
		return isDefault;
	}

	public String getIsSavingsScheme() {
		return isSavingsScheme;
	}

	public String getIsVerified() {
		return isVerified;
	}

	public String getLogo() {
		return logo;
	}

	public String getNickname() {
		return nickname;
	}

	public String getStatus() {
		return status;
	}

	public String getUpId() {
		return upId;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public void setAvailableAmmount(String availableAmmount) {
		this.availableAmmount = availableAmmount;
	}

	public void setBankAccountNumber(String bankAccountNumber) {
		this.bankAccountNumber = bankAccountNumber;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setFullKycStatus(String fullKycStatus) {
		this.fullKycStatus = fullKycStatus;
	}

	public void setIpayCustomerBankAccountId(String ipayCustomerBankAccountId) {
		this.ipayCustomerBankAccountId = ipayCustomerBankAccountId;
	}

	public void setIsDba(String isDba) {
		this.isDba = isDba;
	}

	public void setIsDefault(String isDefault) {
		this.isDefault = isDefault;
	}

	public void setIsSavingsScheme(String isSavingsScheme) {
		this.isSavingsScheme = isSavingsScheme;
	}

	public void setIsVerified(String isVerified) {
		this.isVerified = isVerified;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setUpId(String upId) {
		this.upId = upId;
	}
}
