/*
 * Pairs a points value, held as text, with a list of RedeemAmountResponse entries.
 */
package kh.ipay.mobile.models.reward;

import java.util.ArrayList;

public class RedeemPointsResponse {

    private String points;
    /**
     * Has no access modifier, so classes in this package can read or replace the list directly as
     * well as through the getter and setter.
     */
    ArrayList<RedeemAmountResponse> redeemAmountResponse;

    public String getPoints() {
        return points;
    }

    public ArrayList<RedeemAmountResponse> getRedeemAmountResponse() {
        return redeemAmountResponse;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setRedeemAmountResponse(ArrayList<RedeemAmountResponse> redeemAmountResponse) {
        this.redeemAmountResponse = redeemAmountResponse;
    }
}
