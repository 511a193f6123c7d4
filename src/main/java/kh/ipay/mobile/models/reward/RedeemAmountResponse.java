package kh.ipay.mobile.models.reward;

/**
 * What the user's points are worth in one currency. The amount is text, as the server sends it.
 */
public class RedeemAmountResponse {

    private String currency;
    private String amount;

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
