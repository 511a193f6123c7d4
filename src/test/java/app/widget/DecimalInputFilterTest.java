/*
 * Tests DecimalInputFilter(5, 3) by offering the digit "1" at the end of the given text. Following
 * the InputFilter contract, null means the key is accepted as typed and an empty string means it
 * is dropped.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecimalInputFilterTest {

    private CharSequence typeAfter(String text) {
        // dstart and dend both equal the text length, so "1" is inserted at the end and replaces
        // nothing.
        return new DecimalInputFilter(5, 3).filter("1", 0, 1, new SpannableString(text), text.length(), text.length());
    }

    @Test
    public void amountKeepsToFourWholeAndTwoFractionDigits() {
        assertNull(typeAfter(""));
        assertNull(typeAfter("1234.5"));
        assertNull(typeAfter("."));
        assertEquals("", typeAfter("12345"));
        assertEquals("", typeAfter("1.234"));
    }
}
