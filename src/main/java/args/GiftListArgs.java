package args;

/**
 * Arguments for creating a gift list renderer (app.gift.factory.FragmentFactory).
 */
public class GiftListArgs {
}
