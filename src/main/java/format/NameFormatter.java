package format;

import java.util.Locale;

/**
 * Writes a person's or account's name the way the app shows it: surrounding spaces removed, inner runs
 * of spaces made one, each word capitalised ("  sok   DARA " becomes "Sok Dara"). Null becomes "".
 */
public final class NameFormatter {

    private NameFormatter() {
    }

    public static String format(String name) {
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(trimmed.length());
        for (String word : trimmed.split("\\s+")) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(word.substring(0, 1).toUpperCase(Locale.getDefault()));
            out.append(word.substring(1).toLowerCase(Locale.getDefault()));
        }
        return out.toString();
    }
}
