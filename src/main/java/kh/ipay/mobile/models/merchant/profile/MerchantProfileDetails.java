/*
 * Read-only holder for a merchant profile answer: it has getters but no setters or constructor
 * arguments, so its fields are filled when the response is deserialized into it and otherwise stay
 * null. The nested CardResponse is the only part that can cross a Bundle; it writes and reads its
 * two strings in one fixed order.
 */
package kh.ipay.mobile.models.merchant.profile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import kh.ipay.mobile.models.merchant.MerchantBranch;

/**
 * A merchant's public profile: branding, rating, branches, contact details, accepted cards and
 * photos. avgRating is text and is parsed by the profile screen. cardAcceptance and
 * imageAvailability are "Y"/"N" flags for the card and photo sections.
 */
public class MerchantProfileDetails {

    private String merchantName;
    private String logoPath;
    /**
     * Kept as text here, so a value that is not a number only fails where the screen parses it.
     */
    private String avgRating;
    private String description;
    private String operatingSince;
    private String websiteUrl;
    private String specialServices;
    private String address;
    private String contactNo;
    private String displayContact;
    private String email;
    private String cardAcceptance;
    private String imageAvailability;
    /**
     * The three lists are null until filled from the response, so callers must handle null as well
     * as empty.
     */
    private ArrayList<MerchantBranch> merchantBranchList;
    private ArrayList<CardResponse> cardResponse;
    private ArrayList<MerchantImage> merchantImage;

    public String getAddress() {
        return address;
    }

    public String getAvgRating() {
        return avgRating;
    }

    public String getCardAcceptance() {
        return cardAcceptance;
    }

    public ArrayList<CardResponse> getCardResponse() {
        return cardResponse;
    }

    public String getContactNo() {
        return contactNo;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayContact() {
        return displayContact;
    }

    public String getEmail() {
        return email;
    }

    public String getImageAvailability() {
        return imageAvailability;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public ArrayList<MerchantBranch> getMerchantBranchList() {
        return merchantBranchList;
    }

    public ArrayList<MerchantImage> getMerchantImage() {
        return merchantImage;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getOperatingSince() {
        return operatingSince;
    }

    public String getSpecialServices() {
        return specialServices;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    /**
     * A card scheme the merchant accepts. Parcelable because the profile screen passes the list
     * to its about tab in a Bundle; the parcel order is name, logoPath.
     */
    public static class CardResponse implements Parcelable {

        /**
         * Android looks up this public static field by name to rebuild CardResponse objects from a
         * Parcel; newArray lets a Parcel rebuild typed arrays of them.
         */
        public static final Parcelable.Creator<CardResponse> CREATOR = new Parcelable.Creator<CardResponse>() {
            @Override
            public CardResponse createFromParcel(Parcel source) {
                return new CardResponse(source);
            }

            @Override
            public CardResponse[] newArray(int size) {
                return new CardResponse[size];
            }
        };

        private String name;
        private String logoPath;

        public CardResponse() {
        }

        /**
         * The reads must follow writeToParcel's write order exactly; a new field has to be added
         * at the same position in both places, or every later field is read into the wrong member.
         */
        protected CardResponse(Parcel in) {
            this.name = in.readString();
            this.logoPath = in.readString();
        }

        @Override
        public int describeContents() {
            // Zero because the object holds only strings and no file descriptors.
            return 0;
        }

        public String getLogoPath() {
            return logoPath;
        }

        public String getName() {
            return name;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.logoPath);
        }
    }
}
