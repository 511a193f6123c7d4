/*
 * Holds one person's record as a flat set of String fields. Each field is read and written only
 * through a plain getter and setter pair, with no validation, conversion or derived values. Code
 * fields are paired with separate name fields. Two address sets, one with a cad prefix and one
 * without, sit side by side with no link between them. The class implements Serializable, so
 * instances can go through Java serialization, and renaming, retyping or removing a field changes
 * that serialized form.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;

/**
 * No constructor is declared, so the implicit no-argument one leaves every field null until its
 * setter runs.
 */
public class DBAUserDetails implements Serializable {
    /**
     * birthCountry and country are separate fields with no rule tying them together, so setting
     * one leaves the other as it was.
     */
    private String birthCountry;
    /**
     * Each code field has its own name field beside it, and setBusinessType does not touch
     * businessTypeName, so a caller that changes the code must also set the name or the two can
     * disagree.
     */
    private String businessType, businessTypeName;
    /**
     * The cad fields form a second address of province, district, commune, village and street,
     * with a name field for each level except the street, and they share no storage with the plain
     * address fields.
     */
    private String cadCommune, cadCommuneName;
    private String cadDistrict, cadDistrictName;
    private String cadProvince, cadProvinceName;
    private String cadStreet;
    private String cadVillage, cadVillageName;
    /**
     * The plain address set mirrors the cad set field for field and adds houseNo, which has no cad
     * counterpart.
     */
    private String commune, communeName;
    private String country;
    /**
     * Currency is kept as free text, and neither this field nor incomeCurrency is checked against
     * a list of codes.
     */
    private String dbaCurrency;
    private String district, districtName;
    private String gender;
    private String houseNo;
    /**
     * income is a String, so no arithmetic is done here; a value such as "1,200" is stored exactly
     * as given and any parsing is left to the caller.
     */
    private String income;
    private String incomeCurrency;
    /**
     * legalExpiryDate, legalIssueDate and dateOfBirth are plain strings with no format check, so
     * nothing here requires the issue date to come before the expiry date.
     */
    private String legalExpiryDate;
    /**
     * legalIdNumber and legalIdType are set separately, so a number may be stored without a type
     * and a type without a number.
     */
    private String legalIdNumber, legalIdType;
    private String legalIssueDate;
    private String occupation, occupationName;
    /**
     * As a String the phone number keeps any leading zero or plus sign that a numeric type would
     * drop.
     */
    private String phoneNumber;
    private String province, provinceName;
    /**
     * reviewStatus and remark are free text, and the class defines no allowed values and no
     * transitions between them.
     */
    private String reviewStatus;
    private String street;
    private String village, villageName;
    private String dbaReference;
    /**
     * The English first and last names are kept apart from fullnameKh, and none of the three is
     * built from the others.
     */
    private String firstnameEng, lastnameEng;
    private String fullnameKh;
    private String dateOfBirth;
    private String maritalStatus;
    /**
     * age is stored, not computed: setDateOfBirth leaves it unchanged, so the two agree only if
     * the caller sets both.
     */
    private String age;
    /**
     * language and resident share one declaration and, like every other field, accept null or any
     * text.
     */
    private String language, resident;
    private String remark;

    /**
     * Each getter returns the stored reference directly and each setter replaces it, so the last
     * setter call wins and a null argument clears the value.
     */
    public String getAge() {
        return age;
    }

    public String getBirthCountry() {
        return birthCountry;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getBusinessTypeName() {
        return businessTypeName;
    }

    public String getCadCommune() {
        return cadCommune;
    }

    public String getCadCommuneName() {
        return cadCommuneName;
    }

    public String getCadDistrict() {
        return cadDistrict;
    }

    public String getCadDistrictName() {
        return cadDistrictName;
    }

    public String getCadProvince() {
        return cadProvince;
    }

    public String getCadProvinceName() {
        return cadProvinceName;
    }

    public String getCadStreet() {
        return cadStreet;
    }

    public String getCadVillage() {
        return cadVillage;
    }

    public String getCadVillageName() {
        return cadVillageName;
    }

    public String getCommune() {
        return commune;
    }

    public String getCommuneName() {
        return communeName;
    }

    public String getCountry() {
        return country;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDbaCurrency() {
        return dbaCurrency;
    }

    public String getDbaReference() {
        return dbaReference;
    }

    public String getDistrict() {
        return district;
    }

    public String getDistrictName() {
        return districtName;
    }

    public String getFirstnameEng() {
        return firstnameEng;
    }

    public String getFullnameKh() {
        return fullnameKh;
    }

    public String getGender() {
        return gender;
    }

    public String getHouseNo() {
        return houseNo;
    }

    public String getIncome() {
        return income;
    }

    public String getIncomeCurrency() {
        return incomeCurrency;
    }

    public String getLanguage() {
        return language;
    }

    public String getLastnameEng() {
        return lastnameEng;
    }

    public String getLegalExpiryDate() {
        return legalExpiryDate;
    }

    public String getLegalIdNumber() {
        return legalIdNumber;
    }

    public String getLegalIdType() {
        return legalIdType;
    }

    public String getLegalIssueDate() {
        return legalIssueDate;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getOccupationName() {
        return occupationName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProvince() {
        return province;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getRemark() {
        return remark;
    }

    public String getResident() {
        return resident;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public String getStreet() {
        return street;
    }

    public String getVillage() {
        return village;
    }

    public String getVillageName() {
        return villageName;
    }

    /**
     * Accepts any text, such as "abc" or a negative number, since no setter here validates its
     * argument.
     */
    public void setAge(String age) {
        this.age = age;
    }

    public void setBirthCountry(String birthCountry) {
        this.birthCountry = birthCountry;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setBusinessTypeName(String businessTypeName) {
        this.businessTypeName = businessTypeName;
    }

    public void setCadCommune(String cadCommune) {
        this.cadCommune = cadCommune;
    }

    public void setCadCommuneName(String cadCommuneName) {
        this.cadCommuneName = cadCommuneName;
    }

    public void setCadDistrict(String cadDistrict) {
        this.cadDistrict = cadDistrict;
    }

    public void setCadDistrictName(String cadDistrictName) {
        this.cadDistrictName = cadDistrictName;
    }

    public void setCadProvince(String cadProvince) {
        this.cadProvince = cadProvince;
    }

    public void setCadProvinceName(String cadProvinceName) {
        this.cadProvinceName = cadProvinceName;
    }

    public void setCadStreet(String cadStreet) {
        this.cadStreet = cadStreet;
    }

    public void setCadVillage(String cadVillage) {
        this.cadVillage = cadVillage;
    }

    public void setCadVillageName(String cadVillageName) {
        this.cadVillageName = cadVillageName;
    }

    public void setCommune(String commune) {
        this.commune = commune;
    }

    public void setCommuneName(String communeName) {
        this.communeName = communeName;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDbaCurrency(String dbaCurrency) {
        this.dbaCurrency = dbaCurrency;
    }

    public void setDbaReference(String dbaReference) {
        this.dbaReference = dbaReference;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setDistrictName(String districtName) {
        this.districtName = districtName;
    }

    public void setFirstnameEng(String firstnameEng) {
        this.firstnameEng = firstnameEng;
    }

    public void setFullnameKh(String fullnameKh) {
        this.fullnameKh = fullnameKh;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHouseNo(String houseNo) {
        this.houseNo = houseNo;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public void setIncomeCurrency(String incomeCurrency) {
        this.incomeCurrency = incomeCurrency;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastnameEng(String lastnameEng) {
        this.lastnameEng = lastnameEng;
    }

    public void setLegalExpiryDate(String legalExpiryDate) {
        this.legalExpiryDate = legalExpiryDate;
    }

    public void setLegalIdNumber(String legalIdNumber) {
        this.legalIdNumber = legalIdNumber;
    }

    public void setLegalIdType(String legalIdType) {
        this.legalIdType = legalIdType;
    }

    public void setLegalIssueDate(String legalIssueDate) {
        this.legalIssueDate = legalIssueDate;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setOccupationName(String occupationName) {
        this.occupationName = occupationName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setResident(String resident) {
        this.resident = resident;
    }

    public void setReviewStatus(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setVillage(String village) {
        this.village = village;
    }

    public void setVillageName(String villageName) {
        this.villageName = villageName;
    }
}
