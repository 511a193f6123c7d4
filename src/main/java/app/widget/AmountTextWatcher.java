/*
 * Formats an EditText's amount as the user types, grouping whole-number digits in threes with
 * commas and keeping at most two decimal digits. afterTextChanged detaches this watcher,
 * normalises a leading dot or zero, strips existing commas, reformats through format, moves the
 * cursor to the end, then re-attaches the watcher and notifies the optional AmountChangeListener.
 */
package app.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.StringTokenizer;

import listener.AmountChangeListener;

public class AmountTextWatcher implements TextWatcher {
    private EditText editText;
    private AmountChangeListener callback;

    public AmountTextWatcher(EditText editText) {
        this.editText = editText;
    }

    public AmountTextWatcher(EditText editText, AmountChangeListener callback) {
        this.editText = editText;
        this.callback = callback;
    }

    /**
     * StringTokenizer drops empty tokens, so "1234." yields one token and stays whole in prefix;
     * its trailing dot is carried over and skipped before grouping, giving "1,234.". Example:
     * "1234567.891" splits into "1234567" and "891" and becomes "1,234,567.89". The caller must
     * pass a non-empty string.
     */
    public static String format(String price) {
        StringTokenizer tokens = new StringTokenizer(price, ".");
        String prefix = "", suffix = "";
        if (tokens.countTokens() > 1) {
            prefix = tokens.nextToken();
            suffix = tokens.nextToken();
        } else {
            prefix = price;
        }
        String formatted = "";
        int charCount = 0;
        int i = prefix.length() - 1;
        if (prefix.charAt(prefix.length() - 1) == '.') {
            formatted = ".";
            i--;
        }
        for (; i >= 0; i--) {
            if (charCount == 3) {
                formatted = "," + formatted;
                charCount = 0;
            }
            formatted = prefix.charAt(i) + formatted;
            charCount++;
        }

        if (suffix.length() > 0) {
            formatted = formatted + "." + (suffix.length() > 2 ? suffix.substring(0, 2) : suffix);
        }
        return formatted;
    }

    public static String stripCommas(String price) {
        if (price.contains(",")) {
            return price.replace(",", "");
        }
        return price;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        try {

            // Detached while the text is rewritten, so each setText below does not call back into
            // this method.
            editText.removeTextChangedListener(this);

            String value = editText.getText().toString();

            if (value != null && !value.equals("")) {
                if (value.startsWith(".")) {
                    editText.setText("0.");
                }
                // A leading zero not followed by a dot empties the field, so a whole number cannot
                // start with 0.
                if (value.startsWith("0") && !value.startsWith("0.")) {
                    editText.setText("");
                }
                String str = editText.getText().toString().replaceAll(",", "");
                if (!str.equals("")) {
                    editText.setText(format(str));
                }
                editText.setSelection(editText.getText().toString().length());
            }
            editText.addTextChangedListener(this);
            if (callback != null) {
                callback.onAmountChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If anything above throws, this still re-attaches the watcher but skips the
            // callback.
            editText.addTextChangedListener(this);

        }
    }
}
