/*
 * Pairs amount1, a double that is 0.0 until set, with the string upid.
 */
package kh.ipay.mobile.models.bank;

public class VerifyBankAccount {

	private double amount1;
	private String upid;

	public double getAmount1() {
		return amount1;
	}
	
	public String getUpid() {
		return upid;
	}

	public void setAmount1(double amount1) {
		this.amount1 = amount1;
	}

	public void setUpid(String upid) {
		this.upid = upid;
	}
}
