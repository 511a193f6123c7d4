package app.ui.insight;

/**
 * The "More" tab for devices below Android 6 (API 23), which ActHomeTabs picks by API level. It
 * offers the same rows as {@link MoreFragment}.
 */
public class MoreFragmentLegacy extends MoreFragment {
}
