/*
 * Bundles a favourite check as three optional sub-requests, one each for a fund transfer payee, a
 * merchant and a utility, plus a favType string. Nothing in this class ties favType to which
 * sub-request is filled. All four fields are set independently and start null, so the sender
 * decides which ones to fill.
 */
package kh.ipay.mobile.models.merchant;

public class IsFavAndBillRequest {
    private FTFavRequest checkFTFavRequest;
    private MerchanFavRequest checkMerchanFavRequest;
    private UtilityFavReq checkUtilityFavRequest;
    private String favType;

    public FTFavRequest getCheckFTFavRequest() {
        return checkFTFavRequest;
    }

    public MerchanFavRequest getCheckMerchanFavRequest() {
        return checkMerchanFavRequest;
    }

    public UtilityFavReq getCheckUtilityFavRequest() {
        return checkUtilityFavRequest;
    }

    public String getFavType() {
        return favType;
    }

    public void setCheckFTFavRequest(FTFavRequest checkFTFavRequest) {
        this.checkFTFavRequest = checkFTFavRequest;
    }

    public void setCheckMerchanFavRequest(MerchanFavRequest checkMerchanFavRequest) {
        this.checkMerchanFavRequest = checkMerchanFavRequest;
    }

    public void setCheckUtilityFavRequest(UtilityFavReq checkUtilityFavRequest) {
        this.checkUtilityFavRequest = checkUtilityFavRequest;
    }

    public void setFavType(String favType) {
        this.favType = favType;
    }


}
