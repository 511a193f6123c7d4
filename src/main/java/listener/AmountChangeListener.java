package listener;

/**
 * Told by app.widget.AmountTextWatcher each time it has reformatted the amount field.
 */
public interface AmountChangeListener {
    void onAmountChanged();
}
