/*
 * Receives the payee name lookup result or error message from ContactPicker.
 */
package app.contacts;

import kh.ipay.mobile.models.sendAnyone.SendAnyonePayeeNameRequest;

public interface PayeeNameCallback {
    void onSuccess(SendAnyonePayeeNameRequest request);
    void onFailure(String errorMessage);
}
