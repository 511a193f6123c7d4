package app.gift.factory;

/**
 * Binds one gift to its view; made by {@link FragmentFactory#createBinder}.
 */
public interface GiftBinder {
}
