/*
 * Callback given to registerDevice after error 148 in SecurePaymentHandlerB. On completion it
 * resubmits that handler's stored request.
 */
package kh.ipay.mobile.ui.merchant;

import callback.ActionCallback;

class RetryActionB implements ActionCallback {
    final SecurePaymentHandlerB handler;
    RetryActionB(SecurePaymentHandlerB handler) {
        this.handler = handler;
    }
    @Override
    public void onComplete() {
        handler.activity.submitSecurePayment(handler.request);
    }
}
