package callback;

import kh.ipay.mobile.models.serverentity.IpayResponseObject;

/**
 * Receives the server's envelope of a finished request (FavouriteApi, ActCommon.fetchAndSaveUtilityList).
 * The envelope may carry a failure code; callers check it with ResponseCode.success.matches.
 */
public interface ApiCallback {
    void onResponse(IpayResponseObject response);
}
