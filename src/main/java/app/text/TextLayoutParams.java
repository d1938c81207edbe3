/*
 * Captures the paint, text direction, break strategy and hyphenation frequency of a
 * PrecomputedText.Params so two layouts can be compared, hashed and printed. equals checks the int
 * fields first, then the paint's size, scale, skew, spacing, font features, flags, elegant height,
 * locales and typeface, and the direction last. hashCode covers most of the same values, and
 * toString lists them along with the font variation settings.
 */
package app.text;

import android.graphics.Paint;
import android.os.LocaleList;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    public final TextPaint paint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;

    public TextLayoutParams(PrecomputedText.Params p) {
        this.paint = p.getTextPaint();
        this.textDirection = p.getTextDirection();
        this.breakStrategy = p.getBreakStrategy();
        this.hyphenationFrequency = p.getHyphenationFrequency();
    }

    @Override
    public final boolean equals(Object other) {
        boolean result;
        if (other == this) {
            result = true;
        } else {
            if (other instanceof TextLayoutParams) {
                TextLayoutParams params = (TextLayoutParams)other;
                // Break strategy and hyphenation frequency are compared first as plain ints, so
                // those mismatches fail before any paint getter runs.
                if (this.breakStrategy == params.breakStrategy && this.hyphenationFrequency == params.hyphenationFrequency) {
                    Paint textPaint = this.paint;
                    float textSize = textPaint.getTextSize();
                    Paint otherPaint = params.paint;
                    // Float attributes use ==, so NaN never matches and 0.0 matches -0.0; font
                    // feature settings go through TextUtils.equals, which treats two nulls as
                    // equal.
                    if (textSize == otherPaint.getTextSize() && textPaint.getTextScaleX() == otherPaint.getTextScaleX() && textPaint.getTextSkewX() == otherPaint.getTextSkewX() && textPaint.getLetterSpacing() == otherPaint.getLetterSpacing() && TextUtils.equals(textPaint.getFontFeatureSettings(), otherPaint.getFontFeatureSettings()) && textPaint.getFlags() == otherPaint.getFlags() && textPaint.isElegantTextHeight() == otherPaint.isElegantTextHeight()) {
                        LocaleList locales = textPaint.getTextLocales();
                        LocaleList otherLocales = otherPaint.getTextLocales();
                        // A null typeface matches only another null typeface; otherwise
                        // Typeface.equals decides.
                        if (locales.equals(otherLocales) && (textPaint.getTypeface() == null ? otherPaint.getTypeface() == null : textPaint.getTypeface().equals(otherPaint.getTypeface()))) {
                            // Text direction is compared by reference, so two heuristics match
                            // only when they are the same instance.
                            result = this.textDirection == params.textDirection;
                            return result;
                        }
                    }
                }
            }

            // Reached when the type or any compared field differs.
            result = false;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // Font feature settings are left out of the hash even though equals compares them; equal
        // objects still hash alike, those settings just do not spread the hash.
        Paint textPaint = this.paint;
        // Float, int and boolean fields are autoboxed to fill the Object array passed to
        // Objects.hash.
        return Objects.hash(textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(), textPaint.getLetterSpacing(), textPaint.getFlags(), textPaint.getTextLocales(), textPaint.getTypeface(), textPaint.isElegantTextHeight(), this.textDirection, this.breakStrategy, this.hyphenationFrequency);
    }

    @Override
    public final String toString() {
        // Builds one string in the form {textSize=14.0, textScaleX=1.0, ...}, appending each field
        // through its own short-lived builder.
        StringBuilder result = new StringBuilder();
        result.append("{");
        StringBuilder entry = new StringBuilder();
        entry.append("textSize=");
        Paint textPaint = paint;
        entry.append(textPaint.getTextSize());
        result.append(entry.toString());
        entry = new StringBuilder();
        entry.append(", textScaleX=");
        entry.append(textPaint.getTextScaleX());
        result.append(entry.toString());
        entry = new StringBuilder();
        entry.append(", textSkewX=");
        entry.append(textPaint.getTextSkewX());
        result.append(entry.toString());
        entry = new StringBuilder();
        entry.append(", letterSpacing=");
        entry.append(textPaint.getLetterSpacing());
        result.append(entry.toString());
        entry = new StringBuilder();
        entry.append(", elegantTextHeight=");
        entry.append(textPaint.isElegantTextHeight());
        result.append(entry.toString());
        entry = new StringBuilder();
        entry.append(", textLocale=");
        entry.append(textPaint.getTextLocales());
        result.append(entry.toString());

        entry = new StringBuilder();
        entry.append(", typeface=");
        entry.append(textPaint.getTypeface());
        result.append(entry.toString());
        entry = new StringBuilder();
        // Font variation settings are printed here but neither compared by equals nor hashed.
        entry.append(", variationSettings=");
        entry.append(textPaint.getFontVariationSettings());
        result.append(entry.toString());

        entry = new StringBuilder();
        entry.append(", textDir=");
        entry.append(textDirection);
        result.append(entry.toString());
        entry = new StringBuilder();
        entry.append(", breakStrategy=");
        entry.append(breakStrategy);
        result.append(entry.toString());
        entry = new StringBuilder();
        entry.append(", hyphenationFrequency=");
        entry.append(hyphenationFrequency);
        result.append(entry.toString());
        result.append("}");
        return result.toString();
    }
}
