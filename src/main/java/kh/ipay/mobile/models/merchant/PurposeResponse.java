/*
 * Groups a list of Purpose entries with a default purpose, a freezed purpose and two flag strings,
 * and makes the whole group Parcelable. Writing and reading share one order: defaultPurpose,
 * isFreezed, isDefault, freezedPurpose, then the list. This order differs from the order in which
 * the fields are declared. Any change must keep writeToParcel, the Parcel constructor and
 * readFromParcel in the same order. Each list entry is itself a Purpose, so it is written through
 * writeList.
 */
package kh.ipay.mobile.models.merchant;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PurposeResponse implements Parcelable {

    public static final Parcelable.Creator<PurposeResponse> CREATOR = new Parcelable.Creator<PurposeResponse>() {
        @Override
        public PurposeResponse createFromParcel(Parcel source) {
            return new PurposeResponse(source);
        }

        @Override
        public PurposeResponse[] newArray(int size) {
            return new PurposeResponse[size];
        }
    };

    private String defaultPurpose;
    private String freezedPurpose;
    private String isDefault;
    private String isFreezed;
    private ArrayList<Purpose> transactionPurpose;

    public PurposeResponse() {
    }

    protected PurposeResponse(Parcel in) {
        this.defaultPurpose = in.readString();
        this.isFreezed = in.readString();
        this.isDefault = in.readString();
        this.freezedPurpose = in.readString();
        // A new list is created first because readList adds into a list it is given rather than
        // returning one; the Purpose class loader lets it rebuild Purpose entries.
        this.transactionPurpose = new ArrayList<Purpose>();
        in.readList(this.transactionPurpose, Purpose.class.getClassLoader());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public String getDefaultPurpose() {
        return defaultPurpose;
    }

    public String getFreezedPurpose() {
        return freezedPurpose;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public String getIsFreezed() {
        return isFreezed;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this response.
     */
    public ArrayList<Purpose> getTransactionPurpose() {
        return transactionPurpose;
    }

    /**
     * Uses the same test as Purpose: true only for "y" in either case, and false on null or any
     * other text.
     */
    public boolean isDefault() {
        return isDefault!=null? isDefault.equalsIgnoreCase("y"):false;
    }

    public boolean isFreezed() {
        return  isFreezed!=null? isFreezed.equalsIgnoreCase("y"):false;
    }

    /**
     * Refills an existing instance in the constructor's order and replaces the list with a new
     * one.
     */
    public void readFromParcel(Parcel parcel) {
        this.defaultPurpose = parcel.readString();
        this.isFreezed = parcel.readString();
        this.isDefault = parcel.readString();
        this.freezedPurpose = parcel.readString();
        this.transactionPurpose = new ArrayList<Purpose>();
        parcel.readList(this.transactionPurpose, Purpose.class.getClassLoader());
    }

    public void setDefaultPurpose(String defaultPurpose) {
        this.defaultPurpose = defaultPurpose;
    }

    public void setFreezedPurpose(String freezedPurpose) {
        this.freezedPurpose = freezedPurpose;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public void setIsFreezed(String isFreezed) {
        this.isFreezed = isFreezed;
    }

    /**
     * Keeps the caller's list rather than a copy of it.
     */
    public void setTransactionPurpose(ArrayList<Purpose> transactionPurpose) {
        this.transactionPurpose = transactionPurpose;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.defaultPurpose);
        dest.writeString(this.isFreezed);
        dest.writeString(this.isDefault);
        dest.writeString(this.freezedPurpose);
        dest.writeList(this.transactionPurpose);
    }
}
