/*
 * A text field that shows a clear icon at its right end while it holds non-blank text, and empties
 * itself when that icon is tapped. The constructor loads the icon and then calls setup. Setup adds
 * a touch listener that spots taps on the icon and a text watcher that shows or hides the icon. A
 * tap goes to the clear listener, which by default empties the text and hides the icon.
 */
package kh.ipay.mobile.util.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import kh.ipay.mobile.R;

import androidx.core.content.ContextCompat;

public class ClearableEditText extends AppCompatEditText {

    private Drawable clearIcon;
    /**
     * This class sets the flag to true after an icon tap and never resets it.
     */
    boolean cleared = false;

    private OnClearListener defaultClearListener = new OnClearListener() {
        @Override
        public void onClear() {
            ClearableEditText.this.setText(null);
            ClearableEditText.this.hideClearIcon();
        }
    };
    private OnClearListener clearListener = defaultClearListener;

    public void hideClearIcon() {
        setCompoundDrawables(null, null, null, null);
    }

    public void showClearIcon() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    void setup() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
        setCompoundDrawablePadding(15);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // With no icon showing, every touch passes straight through to normal editing.
                if (getCompoundDrawables()[2] == null) return false;
                // Only the finger lift counts as a tap. Returning false on every path lets the
                // EditText still handle the touch as usual.
                if (event.getAction() != MotionEvent.ACTION_UP) return false;
                // a tap on the right-hand icon clears the text
                if (event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    clearListener.onClear();
                    cleared = true;
                }
                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace counts as empty, so text of three spaces hides the icon.
                if (ClearableEditText.this.getText() != null && ClearableEditText.this.getText().toString().trim().length() > 0)
                    showClearIcon();
                else
                    hideClearIcon();
            }
        });
        // Hides the icon attached above, so a new empty field shows none until text is typed.
        hideClearIcon();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The icon is loaded before setup runs, because setup attaches it and the touch listener
        // reads its intrinsic width.
        clearIcon = ContextCompat.getDrawable(
                getContext(), R.drawable.ic_clear);
        setup();
    }

    public interface OnClearListener {
        void onClear();
    }

}
