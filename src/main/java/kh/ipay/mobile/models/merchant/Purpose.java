/*
 * Describes one purpose entry, an int id plus remark, status, transaction type and two flag
 * strings, and makes it Parcelable so Android can pass it between components. The Parcel
 * constructor, readFromParcel and writeToParcel all use one fixed order: id, remark, status,
 * transactionType, isDefault, isFreezed. Reads must mirror writes exactly, so adding or reordering
 * a field means changing all three together. isDefault() and isFreezed() turn the raw flag strings
 * into booleans.
 */
package kh.ipay.mobile.models.merchant;

import android.os.Parcel;
import android.os.Parcelable;

public class Purpose implements Parcelable {

    /**
     * The static factory required by the Parcelable contract; it rebuilds a Purpose through the
     * protected Parcel constructor and allocates typed arrays.
     */
    public static final Parcelable.Creator<Purpose> CREATOR = new Parcelable.Creator<Purpose>() {
        @Override
        public Purpose createFromParcel(Parcel source) {
            return new Purpose(source);
        }

        @Override
        public Purpose[] newArray(int size) {
            return new Purpose[size];
        }
    };

    private int id;
    private String remark;
    private String status;
    private String transactionType;
    private String isDefault;
    private String isFreezed;

    /**
     * Leaves id at 0 and every string null.
     */
    public Purpose() {
    }

    /**
     * Reads the fields back in the same order that writeToParcel wrote them.
     */
    protected Purpose(Parcel in) {
        this.id = in.readInt();
        this.remark = in.readString();
        this.status = in.readString();
        this.transactionType = in.readString();
        this.isDefault = in.readString();
        this.isFreezed = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public String getIsFreezed() {
        return isFreezed;
    }

    public String getRemark() {
        return remark;
    }

    public String getStatus() {
        return status;
    }

    public String getTransactionType() {
        return transactionType;
    }

    /**
     * True only when the flag is "Y" in either case: "y" gives true, while null, "N" or "yes" give
     * false.
     */
    public boolean isDefault() {
        return isDefault!=null? isDefault.equalsIgnoreCase("Y"):false;
    }

    public boolean isFreezed() {
        return isFreezed!=null? isFreezed.equalsIgnoreCase("Y"):false;
    }

    /**
     * Overwrites every field from the parcel in the same order as the constructor, so an existing
     * instance can be refilled.
     */
    public void readFromParcel(Parcel parcel) {
       this.id = parcel.readInt();
       this.remark = parcel.readString();
       this.status = parcel.readString();
       this.transactionType = parcel.readString();
       this.isDefault = parcel.readString();
       this.isFreezed = parcel.readString();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public void setIsFreezed(String isFreezed) {
        this.isFreezed = isFreezed;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.remark);
        dest.writeString(this.status);
        dest.writeString(this.transactionType);
        dest.writeString(this.isDefault);
        dest.writeString(this.isFreezed);
    }
}
