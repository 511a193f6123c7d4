/*
 * Callback given to registerDevice after error 148. On completion it resubmits the handler's
 * stored request through submitSecurePayment.
 */
package kh.ipay.mobile.ui.merchant;

import callback.ActionCallback;

class RetryAction implements ActionCallback {
    final SecurePaymentHandler handler;
    RetryAction(SecurePaymentHandler handler) {
        this.handler = handler;
    }
    @Override
    public void onComplete() {
        handler.activity.submitSecurePayment(handler.request);
    }
}
