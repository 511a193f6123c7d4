/*
 * Ties an account string to a bank, by numeric id, code and short name, plus a name, with plain
 * accessors.
 */
package kh.ipay.mobile.models.bank;

public class BankAccountNumber {

	private String bankAccount;
	private String bankCode;
	private String bankShortName;
	private String name;
	/**
	 * bankId is an int, so an instance that never had it set reports 0 rather than null.
	 */
	private int bankId;

	public String getBankAccount() {
		return bankAccount;
	}

	public String getBankCode() {
		return bankCode;
	}

	public int getBankId() {
		return bankId;
	}

	public String getBankShortName() {
		return bankShortName;
	}

	public String getName() {
		return name;
	}

	public void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public void setBankId(int bankId) {
		this.bankId = bankId;
	}

	public void setBankShortName(String bankShortName) {
		this.bankShortName = bankShortName;
	}

	public void setName(String name) {
		this.name = name;
	}
}
