package validation;

/**
 * Checks Cambodian mobile numbers as the customer types them: local form with a leading 0
 * ("012345678"), with the country code 855, with or without "+" ("85512345678", "+85512345678"), or
 * without any prefix ("12345678"). After the prefix come 8 or 9 digits, the first of them not 0. Spaces
 * and dashes are ignored.
 */
public final class PhoneValidator {

    private static final String COUNTRY_CODE = "855";

    private PhoneValidator() {
    }

    public static boolean isValid(String number) {
        if (number == null) {
            return false;
        }
        String digits = number.replace(" ", "").replace("-", "");
        if (digits.startsWith("+")) {
            digits = digits.substring(1);
            if (!digits.startsWith(COUNTRY_CODE)) {
                return false;
            }
        }
        if (digits.startsWith(COUNTRY_CODE)) {
            digits = digits.substring(COUNTRY_CODE.length());
        } else if (digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        return digits.matches("[1-9][0-9]{7,8}");
    }
}
