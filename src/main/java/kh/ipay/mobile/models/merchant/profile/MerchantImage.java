package kh.ipay.mobile.models.merchant.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo of a merchant. Parcelable because the profile screens pass the photo list in Bundles
 * and Intents; the parcel order is id, imagePath.
 */
public class MerchantImage implements Parcelable {

    public static final Parcelable.Creator<MerchantImage> CREATOR = new Parcelable.Creator<MerchantImage>() {
        @Override
        public MerchantImage createFromParcel(Parcel source) {
            return new MerchantImage(source);
        }

        @Override
        public MerchantImage[] newArray(int size) {
            return new MerchantImage[size];
        }
    };

    private int id;
    private String imagePath;

    public MerchantImage() {
    }

    protected MerchantImage(Parcel in) {
        this.id = in.readInt();
        this.imagePath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.imagePath);
    }
}
