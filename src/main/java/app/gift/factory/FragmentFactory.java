/*
 * Declares a factory that creates a gift renderer and a binder, each built with or without the new
 * layout.
 */
package app.gift.factory;

import args.GiftBinderArgs;
import args.GiftListArgs;

public interface FragmentFactory {
    GiftRenderer createRenderer(GiftListArgs args, boolean useNewLayout);
    GiftBinder createBinder(GiftBinderArgs args, boolean useNewLayout);
}
