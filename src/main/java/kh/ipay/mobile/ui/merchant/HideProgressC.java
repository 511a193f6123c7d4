/*
 * Runnable queued by SecurePaymentHandlerC through runOnUiThread; it calls showProgress(false) on
 * the handler's activity.
 */
package kh.ipay.mobile.ui.merchant;

class HideProgressC implements Runnable {
    final SecurePaymentHandlerC handler;

    HideProgressC(SecurePaymentHandlerC handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.activity.showProgress(false);
    }
}
