package app.text;

/**
 * Tidies free text of gift vouchers (sender name, message): control characters removed, surrounding
 * spaces removed, inner runs of spaces and line breaks kept as typed. Null becomes "".
 */
public final class GiftTextSanitizer {

    private GiftTextSanitizer() {
    }

    /** Text the customer typed, made ready to send. */
    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isISOControl(c) || c == '\n') {
                out.append(c);
            }
        }
        return out.toString().trim();
    }

    /** Text from the server, made ready to show. */
    public static String clean(String text) {
        return sanitize(text);
    }
}
