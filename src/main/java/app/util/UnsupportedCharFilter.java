/*
 * Input filter that rejects a whole insertion if any inserted character is a surrogate (as in
 * emoji) or is in the other-symbol category.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;

public class UnsupportedCharFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning "" drops the insertion, and null keeps it unchanged.
        for (int i = start; i < end; i++) {
            int type = Character.getType(source.charAt(i));
            if (type == Character.SURROGATE
                    || type == Character.OTHER_SYMBOL) {
                return "";
            }
        }
        return null;
    }
}
