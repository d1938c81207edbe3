/*
 * Static view helpers: a null check that throws with a given message, a setup giving a TextView
 * wrap-content size, padding from dimensions and a rounded CouiRippleDrawable background, and a
 * writer storing surrounding text and selection in an EditorInfo's extras. Both ViewEventListener
 * callbacks do nothing.
 */
package app.view;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.event.ViewEventListener;
import app.ripple.CouiRippleDrawable;

import com.heytap.openid.R;

public abstract class TextViewHelper implements ViewEventListener {

    public static void requireNonNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    public static void applyRippleBackground(TextView view) {
        // A null view is ignored; otherwise existing layout params are changed in place and set
        // again so the view picks up the new size.
        if (view != null) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            view.setLayoutParams(lp);
            int paddingVertical = view.getContext().getResources().getDimensionPixelOffset(R.dimen.text_ripple_bg_padding_vertical);
            int paddingHorizontal = view.getContext().getResources().getDimensionPixelOffset(R.dimen.text_ripple_bg_padding_horizontal);
            // Horizontal padding goes on left and right, vertical padding on top and bottom.
            view.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);


            CouiRippleDrawable drawable = new CouiRippleDrawable(view.getContext());
            // Rounded shape with a radius derived from the bounds
            drawable.shape = 1;
            drawable.setRadius(-1);
            view.setBackground(drawable);
            // Keeps the system's force-dark pass from recoloring this view.
            view.setForceDarkAllowed(false);
        }
    }

    public static void setSurroundingText(EditorInfo editorInfo,
                                    CharSequence text, int cursor, int anchor) {
        // extras is created on first use; editorInfo itself must not be null.
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        SpannableStringBuilder textSequence = null;
        // A null text is stored as a null value under the key; otherwise the text is copied into a
        // new SpannableStringBuilder.
        if (text != null) {
            textSequence = new SpannableStringBuilder(text);
        }
        editorInfo.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
                textSequence);
        // cursor is stored under the selection head key and anchor under the selection end key.
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD",
                cursor);
        editorInfo.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", anchor);
    }

    @Override
    public void onDetached(View view) {

    }

    @Override
    public void onReset() {}
}
