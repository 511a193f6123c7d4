package app.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats money amounts for display and input. Display text groups thousands with commas and
 * always shows two decimals ("1234.5" gives "1,234.50"); input text has no grouping. Text amounts
 * may already contain commas, which are ignored. Symbols are fixed to English, because the rest of
 * the app strips "," and parses "." itself.
 */
public final class AmountFormatter {

    private static final String DISPLAY_PATTERN = "#,##0.00";
    private static final String PLAIN_PATTERN = "0.00";

    private AmountFormatter() {
    }

    private static DecimalFormat pattern(String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * Parses an amount given as text, ignoring grouping commas and surrounding spaces. Throws
     * NumberFormatException for text that is not a number.
     */
    private static BigDecimal parse(String amount) {
        return new BigDecimal(amount.replace(",", "").trim());
    }

    private static boolean isBlank(String amount) {
        return amount == null || amount.trim().isEmpty();
    }

    /**
     * Display form of an amount held as text. Blank text is returned as it is; text that is not a
     * number throws NumberFormatException.
     */
    public static String format(String amount) {
        if (isBlank(amount)) {
            return amount;
        }
        return pattern(DISPLAY_PATTERN).format(parse(amount));
    }

    /** Same as {@link #format(String)}: the display form of a text amount. */
    public static String formatAmount(String amount) {
        return format(amount);
    }

    /**
     * Display form of the whole amount typed in a field; an empty field counts as zero, so the
     * balance reads "0.00" before anything is typed.
     */
    public static String formatWholeAmount(String amount) {
        if (isBlank(amount)) {
            return format("0");
        }
        return format(amount);
    }

    /** Display form of an exact amount. */
    public static String formatDecimal(BigDecimal amount) {
        return pattern(DISPLAY_PATTERN).format(amount);
    }

    /** Display form, for a label next to the currency. */
    public static String formatForDisplay(String amount) {
        return pattern(DISPLAY_PATTERN).format(parse(amount));
    }

    /** Input form with two decimals and no grouping, for an editable amount field: "1234.50". */
    public static String formatForInput(String amount) {
        return pattern(PLAIN_PATTERN).format(parse(amount));
    }

    /**
     * Form for an amount field that groups thousands as the user types (see
     * app.widget.AmountTextWatcher): grouped, two decimals.
     */
    public static String formatDisplayAmount(String amount) {
        return pattern(DISPLAY_PATTERN).format(parse(amount));
    }

    /** Rounds half up to the given number of decimals: roundAmount(10 / 3.0, 2) gives 3.33. */
    public static BigDecimal roundAmount(double amount, int decimals) {
        return BigDecimal.valueOf(amount).setScale(decimals, RoundingMode.HALF_UP);
    }

    /** Plain form with two decimals and no grouping, which Double.parseDouble reads back. */
    public static String toPlainString(double amount) {
        return roundAmount(amount, 2).toPlainString();
    }
}
