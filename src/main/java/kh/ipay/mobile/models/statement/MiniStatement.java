/*
 * Holds a closing balance string and a list of Statement entries through plain accessors;
 * getStatement returns the stored list itself, so changes made to it show in this object.
 */
package kh.ipay.mobile.models.statement;

import java.util.ArrayList;

public class MiniStatement {
	
	private String closingBalance;
	private ArrayList<Statement> statement;
	/**
	 * @return closingBalance
	 */
	public String getClosingBalance() {
		return closingBalance;
	}
	/**
	 * @return statement
	 */
	public ArrayList<Statement> getStatement() {
		return statement;
	}
	/**
	 * @param closingBalance
	 */
	public void setClosingBalance(String closingBalance) {
		this.closingBalance = closingBalance;
	}
	/**
	 * @param statement
	 */
	public void setStatement(ArrayList<Statement> statement) {
		this.statement = statement;
	}
	
	
	

}
