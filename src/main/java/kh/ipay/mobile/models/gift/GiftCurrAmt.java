/*
 * Holds three independent string lists, khr, tbh and usd, each replaced and read whole through its
 * own setter and getter.
 */
package kh.ipay.mobile.models.gift;

import java.util.ArrayList;

public class GiftCurrAmt
{
	/**
	 * Null until set; the getters hand back this same list, not a copy, so changes made through it
	 * show here.
	 */
	private ArrayList<String> khr;
	private ArrayList<String> tbh;
	private ArrayList<String> usd;
	
	public ArrayList<String> getKhr() {
		return khr;
	}
	public ArrayList<String> getTbh() {
		return tbh;
	}
	public ArrayList<String> getUsd() {
		return usd;
	}
	public void setKhr(ArrayList<String> khr) {
		this.khr = khr;
	}
	public void setTbh(ArrayList<String> tbh) {
		this.tbh = tbh;
	}
	public void setUsd(ArrayList<String> usd) {
		this.usd = usd;
	}
}
