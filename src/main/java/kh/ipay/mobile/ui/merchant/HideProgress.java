/*
 * Runnable queued by SecurePaymentHandler through runOnUiThread; it calls showProgress(false) on
 * the handler's activity.
 */
package kh.ipay.mobile.ui.merchant;

class HideProgress implements Runnable {
    final SecurePaymentHandler handler;

    HideProgress(SecurePaymentHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.activity.showProgress(false);
    }
}
