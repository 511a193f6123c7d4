/*
 * Callback given to registerDevice after error 148 in SecurePaymentHandlerC. On completion it
 * resubmits that handler's stored request.
 */
package kh.ipay.mobile.ui.merchant;

import callback.ActionCallback;

class RetryActionC implements ActionCallback {
    final SecurePaymentHandlerC handler;
    RetryActionC(SecurePaymentHandlerC handler) {
        this.handler = handler;
    }
    @Override
    public void onComplete() {
        handler.activity.submitSecurePayment(handler.request);
    }
}
