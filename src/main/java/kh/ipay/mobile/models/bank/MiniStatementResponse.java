/*
 * Pairs a closing balance string with a list of MiniStatement entries. The setter keeps the list
 * reference it is given, so later changes to that list show through the getter.
 */
package kh.ipay.mobile.models.bank;

import java.util.ArrayList;

public class MiniStatementResponse {

	private String closingBalance;
	private ArrayList<MiniStatement> statement;

	public String getClosingBalance() {
		return closingBalance;
	}

	public ArrayList<MiniStatement> getStatement() {
		return statement;
	}

	public void setClosingBalance(String closingBalance) {
		this.closingBalance = closingBalance;
	}
	
	public void setStatement(ArrayList<MiniStatement> statement) {
		this.statement = statement;
	}
}
