package app.billing;

/**
 * Told by the payee forms (UtilityAccountForm, FundTransferForm) when a favourite has been saved.
 */
public interface FavouriteListener {
    /**
     * @param nickname    the name the customer gave the favourite
     * @param favResponse the server's answer for the saved favourite
     */
    void onFavouriteSaved(String nickname, Object favResponse);
}
