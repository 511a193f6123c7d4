package app.ui.insight;

/**
 * A home tab page that can reload its content when the host asks, e.g. after a payment.
 */
public interface Refreshable {
    void refresh();
}
