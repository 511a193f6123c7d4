/*
 * Holds one advertisement record: its text, price, stock, location, dates, merchant and a list of
 * images. It can be built empty through the no-argument constructor and then filled through the
 * setters, or filled all at once through the full constructor. Every value, including dates and
 * price, is kept as plain text or int with no parsing or checking, so any conversion happens in
 * the code that reads it. The image list is held by reference, so a caller that gets it through
 * getImages and changes it changes this object too.
 */
package kh.ipay.mobile.models.ids;

import java.util.ArrayList;

public class AdResponse {

    private String advertisementTitle;
    private String advertisementType;
    private String createdDate;
    private String currencyType;
    private String description;
    private String expiryDate;
    private int id;
    /**
     * Starts as an empty list, so an object made with the no-argument constructor returns an empty
     * list rather than null from getImages. The full constructor and setImages replace it with
     * whatever list they are given, null included. Unlike the other fields it is package-private,
     * so classes in this package can reach it directly.
     */
    ArrayList<AdResponseImage> images = new ArrayList<>();
    private String location;
    private int merchantId;
    private String merchantName;
    private String notificationText;
    /**
     * Price is stored as text, so it keeps whatever format it was given and cannot be added or
     * compared as a number without parsing first.
     */
    private String price;
    private int quantity;

    public AdResponse(){}

    /**
     * The type argument comes before the title argument, the reverse of the field order, so
     * swapping them at a call site still compiles. currencyType is not among the arguments and
     * stays null until setCurrencyType is called.
     */
    public AdResponse(int id, String adType, String adTitle, String description, String notificationText, String price, int quantity, String location, ArrayList<AdResponseImage> imageList, String createdDate, String expiryDate, int merchantId, String merchantName){
        this.id = id;
        this.advertisementType = adType;
        this.advertisementTitle = adTitle;
        this.description = description;
        this.notificationText = notificationText;
        this.price = price;
        this.quantity = quantity;
        this.location = location;
        this.images = imageList;
        this.createdDate = createdDate;
        this.expiryDate = expiryDate;
        this.merchantId = merchantId;
        this.merchantName = merchantName;

    }

    public String getAdvertisementTitle() {
        return advertisementTitle;
    }

    public void setAdvertisementTitle(String advertisementTitle) {
        this.advertisementTitle = advertisementTitle;
    }

    public String getAdvertisementType() {
        return advertisementType;
    }

    public void setAdvertisementType(String advertisementType) {
        this.advertisementType = advertisementType;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<AdResponseImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<AdResponseImage> images) {
        this.images = images;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
