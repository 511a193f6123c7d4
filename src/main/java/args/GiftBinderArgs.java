package args;

/**
 * Arguments for creating a gift binder (app.gift.factory.FragmentFactory).
 */
public class GiftBinderArgs {
}
