/*
 * Describes one bank as a serializable record: its numeric id, code, names, logo and QR template
 * images, URL, an account regex pattern and several feature flags. Every flag is held as a String
 * rather than a boolean, so the value that means enabled is decided by the code that reads them.
 * The short name can be read and written through two accessor spellings that share one field.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

public class Bank implements Serializable {

	/**
	 * Flags like this one are Strings, so null, empty and any other text are all possible; nothing
	 * in this class maps them to true or false.
	 */
	private String accValidationRequired;
	/**
	 * The pattern is stored as text only; this class never compiles it or applies it to an account
	 * number.
	 */
	private String accountRegexPattern;
	private String fixedDepositEnabled;
	private String isBakongEnabled;
	private String isFastEnabled;
	private String isRftEnabled;
	private String logo;
	private String logoImagePath;
	private String name;
	private String qrTemplateImage;
	private String shortName;
	private String standingOrderEnabled;
	private String url;
	private String code;
	private int id;

	public String getAccValidationRequired() {
		return accValidationRequired;
	}

	public String getCode() {
		return code;
	}

	public int getId() {
		return id;
	}

	public String getAccountRegexPattern() {
		return accountRegexPattern;
	}

	public String getFixedDepositEnabled() {
		return fixedDepositEnabled;
	}

	public String getIsBakongEnabled() {
		return isBakongEnabled;
	}

	public String getIsFastEnabled() {
		return isFastEnabled;
	}

	public String getIsRftEnabled() {
		return isRftEnabled;
	}

	public String getLogo() {
		return logo;
	}

	public String getLogoImagePath() {
		return logoImagePath;
	}

	public String getName() {
		return name;
	}

	public String getQrTemplateImage() {
		return qrTemplateImage;
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * Reads the same field as getShortName, so either getter returns whatever either setter last
	 * stored.
	 */
	public String getShortname() {
		return shortName;
	}

	public String getStandingOrderEnabled() {
		return standingOrderEnabled;
	}

	public String getUrl() {
		return url;
	}

	public void setAccountRegexPattern(String accountRegexPattern) {
		this.accountRegexPattern = accountRegexPattern;
	}

	public void setAccValidationRequired(String accValidationRequired) {
		this.accValidationRequired = accValidationRequired;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setFixedDepositEnabled(String fixedDepositEnabled) {
		this.fixedDepositEnabled = fixedDepositEnabled;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIsBakongEnabled(String isBakongEnabled) {
		this.isBakongEnabled = isBakongEnabled;
	}

	public void setIsFastEnabled(String isFastEnabled) {
		this.isFastEnabled = isFastEnabled;
	}

	public void setIsRftEnabled(String isRftEnabled) {
		this.isRftEnabled = isRftEnabled;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setLogoImagePath(String logoImagePath) {
		this.logoImagePath = logoImagePath;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setQrTemplateImage(String qrTemplateImage) {
		this.qrTemplateImage = qrTemplateImage;
	}

	/**
	 * Writes the same shortName field as setShortName; if both are called, the later call wins.
	 */
	public void setShortname(String shortName) {
		this.shortName = shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setStandingOrderEnabled(String standingOrderEnabled) {
		this.standingOrderEnabled = standingOrderEnabled;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
