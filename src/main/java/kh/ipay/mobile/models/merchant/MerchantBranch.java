package kh.ipay.mobile.models.merchant;

/**
 * One branch of a merchant, as listed by the branch lookup and inside a merchant profile. The
 * address lines and city are separate texts; latitude and longitude are 0 when the server sends
 * none.
 */
public class MerchantBranch {

    private int id;
    private String branchName;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String contactNo;
    private double latitude;
    private double longitude;

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getCity() {
        return city;
    }

    public String getContactNo() {
        return contactNo;
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
