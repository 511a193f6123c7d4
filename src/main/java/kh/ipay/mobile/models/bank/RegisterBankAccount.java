/*
 * Holds a bank account for registration: the account number and nickname as strings, plus four
 * numeric ids. The int ids default to 0 until set, so a 0 cannot be told apart from an id that was
 * never set. The strings default to null.
 */
package kh.ipay.mobile.models.bank;

public class RegisterBankAccount {

	private String accountNo;
	private int bankId;
	private int branchId;
	private int customerId;
	private int ipayAccountId;
	private String nickname;

	public String getAccountNo() {
		return accountNo;
	}

	public int getBankId() {
		return bankId;
	}

	public int getBranchId() {
		return branchId;
	}

	public int getCustomerId() {
		return customerId;
	}

	public int getIpayAccountId() {
		return ipayAccountId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public void setBankId(int bankId) {
		this.bankId = bankId;
	}

	public void setBranchId(int branchId) {
		this.branchId = branchId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public void setIpayAccountId(int ipayAccountId) {
		this.ipayAccountId = ipayAccountId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
