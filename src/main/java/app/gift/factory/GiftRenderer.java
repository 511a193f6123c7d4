package app.gift.factory;

/**
 * Shows a list of gifts; made by {@link FragmentFactory#createRenderer}.
 */
public interface GiftRenderer {
}
