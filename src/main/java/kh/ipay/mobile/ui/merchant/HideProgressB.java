/*
 * Runnable queued by SecurePaymentHandlerB through runOnUiThread; it calls showProgress(false) on
 * the handler's activity.
 */
package kh.ipay.mobile.ui.merchant;

class HideProgressB implements Runnable {
    final SecurePaymentHandlerB handler;

    HideProgressB(SecurePaymentHandlerB handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.activity.showProgress(false);
    }
}
