/*
 * Wraps BankAccountTransaction entries with a response message and a page total held as text.
 */
package kh.ipay.mobile.models.bank;

import java.util.ArrayList;

public class BankAccountStatement {
	private ArrayList<BankAccountTransaction> Statement;
	private String response_msg;
	private String total_page;

	public String getResponse_msg() {
		return response_msg;
	}

	public ArrayList<BankAccountTransaction> getStatement() {
		return Statement;
	}

	public String getTotal_page() {
		return total_page;
	}

	public void setResponse_msg(String response_msg) {
		this.response_msg = response_msg;
	}

	public void setStatement(ArrayList<BankAccountTransaction> statement) {
		// Java names are case-sensitive, so the field Statement and the parameter statement are
		// distinct and no this. qualifier is needed.
		Statement = statement;
	}

	public void setTotal_page(String total_page) {
		this.total_page = total_page;
	}
}
