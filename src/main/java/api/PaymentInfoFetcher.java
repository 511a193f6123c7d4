/*
 * Looks up payment details for scanned or received data. On success it opens the payment screen
 * with those details as Intent extras and closes the current activity. The lookup is a GET under
 * the device's access token. A progress indicator is shown before the request and hidden after
 * each handled response. A non-200 status or a failed response code ends in an error dialog
 * instead.
 */
package api;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.merchant.MerchantType;

import device.DeviceInfo;

import network.ResponseCode;

import dialog.DialogType;

import com.google.gson.JsonElement;
import json.JsonMapper;

import kh.ipay.mobile.IPayApplication;
import kh.ipay.mobile.R;
import kh.ipay.mobile.models.enums.TransactionType;
import kh.ipay.mobile.models.merchant.PaymentInfoResponse;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.ui.common.ActCommon;
import kh.ipay.mobile.ui.merchant.ActPayment;
import kh.ipay.mobile.ui.merchant.ActPaymentLower;

public class PaymentInfoFetcher {

    private static final String TAG = "b";
    ActCommon activity;
    IPayApplication app;

    public PaymentInfoFetcher(ActCommon activity) {
        this.activity = activity;
        app = (IPayApplication) activity.getApplication();
    }

    /**
     * data goes into the lookup URL and is passed on as "emvString". qrBeacon adds "fromBeacon"
     * only when nfcOrBarcode is false.
     */
    public void fetchPaymentInfo(final String data, final boolean nfcOrBarcode, final boolean web, final boolean qrBeacon) {
        // data is placed in the lookup URL here and later forwarded unchanged as the emvString
        // extra.
        final String url = app.getUrls().getPaymentInfoUrl(data);
        String accessToken = DeviceInfo.getAccessToken(activity);
        // Final locals for use inside the anonymous listener; the parameters are already final, so
        // these are plain aliases.
        final boolean nfc = nfcOrBarcode;
        final boolean isWeb = web;

        activity.showProgress(true);
        app.getRequester(activity).get(null, url, accessToken, new ResponseListener() {
            @Override
            public void onRequestComplete(String response, int responseCode) {
                Log.d(TAG, "getPaymentInfo | onRequestComplete: " + response);

                if (responseCode == 200) {
                    JsonMapper gson = new JsonMapper();
                    IpayResponseObject res = gson.fromJson(response, IpayResponseObject.class);
                    // Success is decided by the envelope's responseCode matching
                    // ResponseCode.success, not by the HTTP 200 status alone.
                    boolean success = ResponseCode.success.matches(res.getResponseCode());
                    JsonElement obj = res.getResponseObject();

                    if (success) {
                        PaymentInfoResponse info = gson.fromJsonTree(obj, PaymentInfoResponse.class);

                        Intent i;
                        // API level 23 and up open ActPayment, and older devices open
                        // ActPaymentLower; the extras below are the same for both.
                        if (Build.VERSION.SDK_INT >= 23) {
                            i = new Intent(activity, ActPayment.class);
                        }
                        else {
                            i = new Intent(activity, ActPaymentLower.class);
                        }

                        if (i.hasExtra("data")) {
                            i.removeExtra("data");
                        }
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // For NFC the fromNfc flag is the lasting effect; the payee_type put in
                        // this branch is replaced by the payee_type set after this block.
                        if (nfc) {
                            i.putExtra("fromNfc", true);
                            //set type instrument for nfc
                            i.putExtra("payee_type", MerchantType.Instrument_merchant.name());
                        } else {
                            if (qrBeacon) {
                                i.putExtra("fromBeacon", true);
                            }
                        }

                        //set payment type
                        i.putExtra("payee_type", isWeb ? MerchantType.Web_merchant.name() : "C".equalsIgnoreCase(info.getType()) ? MerchantType.Customer_payment.name() : MerchantType.Instrument_merchant.name());
                        // The payee_type set just above picks Web_merchant when web is true.
                        // Otherwise a type of "C" in any case gives Customer_payment, and anything
                        // else gives Instrument_merchant. For example, web false with type "c"
                        // gives Customer_payment, even for NFC.
                        i.putExtra("instrumentRef", info.getInstrumentReference());
                        i.putExtra("name", info.getName());
                        i.putExtra("logo", info.getLogoImagePath());
                        i.putExtra("upid", info.getUpid());
                        i.putExtra("amount", info.getAmount());
                        // Both currency keys carry the same transaction currency type, so a screen
                        // reading either key sees the same value.
                        i.putExtra("currencies", info.getTxnCurrencyType());
                        i.putExtra("currencyType", info.getTxnCurrencyType());
                        i.putExtra("emvString", data);
                        i.putExtra("txn_type", info.getType());

                        // Maps payee_type back to a TransactionType: Instrument_merchant gives
                        // INSTRUMENT_MERCHANT, Customer_payment gives CUSTOMER_PAYMENT, and the
                        // remaining case, Web_merchant, gives INSTRUMENT_PAY.
                        TransactionType type = i.getStringExtra("payee_type").equalsIgnoreCase(MerchantType.Instrument_merchant.name()) ? TransactionType.INSTRUMENT_MERCHANT :
                                (i.getStringExtra("payee_type").equalsIgnoreCase(MerchantType.Customer_payment.name()) ? TransactionType.CUSTOMER_PAYMENT : TransactionType.INSTRUMENT_PAY);
                        i.putExtra("kh.ipay.mobile.ui.merchant.TRANSACTION_TYPE", type.getName());

                        // finish closes this screen once the payment screen is started;
                        // FLAG_ACTIVITY_CLEAR_TOP also clears any activities above an existing
                        // instance of the target.
                        activity.startActivity(i);
                        activity.finish();
                    }
                    else {
                        // On failure the responseObject holds an IpayError. Error code "504" gets
                        // the connection dialog. Any other code shows the server's message, or a
                        // generic server error when that message is null.
                        IpayError err = gson.fromJson(obj.toString(), IpayError.class);

                        if (err.getErrorCode().equalsIgnoreCase("504")) {
                            activity.showErrorIfSessionActive(activity.getString(R.string.oops), activity.getString(R.string.error_internet_connection), DialogType.CONNECTION, 504, activity.getString(R.string.close));
                        } else {
                            if (err.getErrorMessage() != null) {
                                activity.showError(activity.getString(R.string.error), err.getErrorMessage(), DialogType.ERROR, activity.getString(R.string.close));
                            }
                            else {
                                activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                            }
                        }
                    }
                }
                else {
                    // Any HTTP status other than 200 gets the generic server error without the
                    // body being parsed.
                    activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server), DialogType.ERROR, activity.getString(R.string.close));
                }

                // Runs after every branch above, so the progress indicator is hidden on success,
                // on failure and on a non-200 status.
                activity.showProgress(false);
            }
        });
    }
}
