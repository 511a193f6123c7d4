/*
 * Turns the server reply to a secure payment request into actions on ActPaymentCommon.
 * onRequestComplete first hides progress through HideProgressC. For status 200, 201 or 202 it
 * parses the envelope with Gson. On success it reads a PaymentResponse and finishes, warns or
 * fails by its code. Otherwise it reads an IpayError and either re-registers the device, retrying
 * through RetryActionC with the kept request, or shows a dialog. Status 0 and all other statuses
 * show fixed texts. submitButton is re-enabled on every path except codes A and W and errors 148
 * and KYCR.
 */
package kh.ipay.mobile.ui.merchant;

import com.google.gson.Gson;

import dialog.DialogType;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.merchant.PaymentSecureRequest;
import kh.ipay.mobile.models.serverentity.IpayError;
import kh.ipay.mobile.models.serverentity.IpayResponseObject;
import kh.ipay.mobile.models.serverentity.PaymentResponse;

import network.ResponseCode;

import api.ResponseListener;

class SecurePaymentHandlerC implements ResponseListener {
    /**
     * The screen whose dialogs, submitButton and device registration this handler drives. It is
     * package-private so HideProgressC and RetryActionC can reach it.
     */
    final ActPaymentCommon activity;
    /**
     * The request as sent, kept so RetryActionC can submit the same payment again after device
     * registration.
     */
    final PaymentSecureRequest request;

    SecurePaymentHandlerC(ActPaymentCommon activity, PaymentSecureRequest paymentRequest) {
        this.activity = activity;
        request = paymentRequest;
    }

    @Override
    public void onRequestComplete(String result, int responseCode) {
        // runOnUiThread runs HideProgressC at once on the main thread and queues it from any other
        // thread, so progress is always hidden on the main thread.
        activity.runOnUiThread(new HideProgressC(this));

        // Only 200, 201 and 202 count as delivered; e.g. 204 or 500 fall to the last branch and
        // show error_server.
        if (responseCode == 200 || responseCode == 201 || responseCode == 202) {
            Gson mapper = new Gson();
            IpayResponseObject ipayResponseObject = null;
            try {
                // A malformed body throws here. A null body gives a null envelope whose next use
                // throws. Both cases end in the catch block below.
                ipayResponseObject = mapper.fromJson(result, IpayResponseObject.class);
                if (ResponseCode.success.matches(ipayResponseObject.getResponseCode())) {
                    // The inner object is turned back into a string and parsed a second time, now
                    // as PaymentResponse.
                    PaymentResponse paymentResponse = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), PaymentResponse.class);

                    // Codes are compared case-sensitively. A null code throws and is reported by
                    // the catch block. Any code other than A or W re-enables submit and shows the
                    // server's message.
                    if (paymentResponse.getCode().equals("A")) {
                        activity.checkFavouriteAndBill(paymentResponse);
                    } else if (paymentResponse.getCode().equals("W")) {
                        // A pending result passes 1050 along to showErrorIfSessionActive and
                        // leaves submitButton disabled.
                        activity.showErrorIfSessionActive(activity.getString(R.string.pending_status),
                                paymentResponse.getMessage(), DialogType.WARNING,
                                1050, activity.getString(R.string.close));
                    } else {
                        activity.submitButton.setEnabled(true);
                        activity.showError(activity.getString(R.string.error),
                                paymentResponse.getMessage(), DialogType.ERROR,
                                activity.getString(R.string.close));
                    }
                } else {
                    // Any envelope code that does not match success is read as an IpayError. The
                    // error codes below are compared ignoring case.
                    IpayError ipayError = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                    if (ipayError.getErrorCode().equalsIgnoreCase("148")) {
                        // Error 148 starts device registration; RetryActionC later resubmits the
                        // same request, and submitButton stays disabled meanwhile.
                        activity.registerDevice(new RetryActionC(this));

                    } else if (ipayError.getErrorCode().equalsIgnoreCase("KYCR")) {
                        // KYCR shows the server's message with 1062 passed along and also leaves
                        // submitButton disabled.
                        activity.showErrorIfSessionActive(activity.getString(R.string.error),
                                ipayError.getErrorMessage(), DialogType.ERROR,
                                1062, activity.getString(R.string.close));
                    } else {
                        activity.submitButton.setEnabled(true);

                        // err is a second parse of the same string as ipayError, so the code
                        // tested here and any message taken from ipayError come from one payload.
                        IpayError err = mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                        // 504 gives the connection dialog with 0 passed along. 1001 shows the
                        // server's message. 026 shows the local transaction_declined text whatever
                        // the server sent.
                        if (err.getErrorCode().equalsIgnoreCase("504")) {
                            // No internet
                            activity.showErrorIfSessionActive(activity.getString(R.string.oops),
                                    activity.getString(R.string.error_internet_connection), DialogType.CONNECTION,
                                    0,
                                    activity.getString(R.string.close));

                        } else if (err.getErrorCode().equalsIgnoreCase("1001")) {
                            activity.showError(activity.getString(R.string.error),
                                    ipayError.getErrorMessage(), DialogType.ERROR,
                                    activity.getString(R.string.close));

                        } else if (err.getErrorCode().equalsIgnoreCase("026")) {
                            activity.showError(activity.getString(R.string.error),
                                    activity.getString(R.string.transaction_declined), DialogType.ERROR,
                                    activity.getString(R.string.close));

                        } else {
                            // Any other code shows the server's message, or transaction_failed
                            // when it is null; e.g. code 999 with no message shows
                            // transaction_failed.
                            activity.showError(activity.getString(R.string.error),
                                    (ipayError.getErrorMessage() == null) ? activity.getString(R.string.transaction_failed) : ipayError.getErrorMessage(),
                                    DialogType.ERROR, activity.getString(R.string.close));
                        }
                    }
                }
            } catch (Exception e) {
                // Reached by any exception above, including parse errors and null fields; the
                // attempt ends here, so submit is enabled again.
                activity.submitButton.setEnabled(true);
                // The envelope is re-read only when it was parsed and has an inner object;
                // otherwise err stays null and error_server is shown.
                IpayError err = (ipayResponseObject == null || ipayResponseObject.getResponseObject() == null) ? null
                        : mapper.fromJson(ipayResponseObject.getResponseObject().toString(), IpayError.class);
                // The literal is the receiver, so a null error code compares false instead of
                // throwing.
                if (err != null && "504".equalsIgnoreCase(err.getErrorCode())) {
                    // No internet
                    activity.showErrorIfSessionActive(activity.getString(R.string.oops),
                            activity.getString(R.string.error_internet_connection), DialogType.CONNECTION,
                            0,
                            activity.getString(R.string.close));

                } else {
                    // The server's message is preferred; without one, the local error_server text
                    // is used.
                    if (err != null && err.getErrorMessage() != null) {
                        activity.showError(activity.getString(R.string.error), err.getErrorMessage(),
                                DialogType.ERROR, activity.getString(R.string.close));
                    } else {
                        activity.showError(activity.getString(R.string.error), activity.getString(R.string.error_server),
                                DialogType.ERROR, activity.getString(R.string.close));
                    }
                }
            }
        } else if (responseCode == 0) {
            // Status 0 is reported as request_timeout.
            activity.submitButton.setEnabled(true);
            activity.showError(activity.getString(R.string.error),
                    activity.getString(R.string.request_timeout), DialogType.ERROR,
                    activity.getString(R.string.close));
        } else {
            // Any other status, e.g. 401 or 503, shows error_server without reading the body.
            activity.submitButton.setEnabled(true);
            activity.showError(activity.getString(R.string.error),
                    activity.getString(R.string.error_server), DialogType.ERROR,
                    activity.getString(R.string.close));
        }
    }
}
