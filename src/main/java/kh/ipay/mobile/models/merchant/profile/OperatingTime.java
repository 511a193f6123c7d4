package kh.ipay.mobile.models.merchant.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Opening hours of a branch for one day. day is the English day name ("Monday"), isWorkingDay is
 * "Y" on open days, and the times are text as the server sends them. The parcel order is day,
 * isWorkingDay, openTime, closeTime.
 */
public class OperatingTime implements Parcelable {

    public static final Parcelable.Creator<OperatingTime> CREATOR = new Parcelable.Creator<OperatingTime>() {
        @Override
        public OperatingTime createFromParcel(Parcel source) {
            return new OperatingTime(source);
        }

        @Override
        public OperatingTime[] newArray(int size) {
            return new OperatingTime[size];
        }
    };

    private String day;
    private String isWorkingDay;
    private String openTime;
    private String closeTime;

    public OperatingTime() {
    }

    protected OperatingTime(Parcel in) {
        this.day = in.readString();
        this.isWorkingDay = in.readString();
        this.openTime = in.readString();
        this.closeTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public String getDay() {
        return day;
    }

    public String getIsWorkingDay() {
        return isWorkingDay;
    }

    public String getOpenTime() {
        return openTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.day);
        dest.writeString(this.isWorkingDay);
        dest.writeString(this.openTime);
        dest.writeString(this.closeTime);
    }
}
