/*
 * Builds styled text piece by piece: each append goes onto one shared builder, and the optional
 * span array styles only the text added by that call.
 */
package ch.nth.cityhighlights.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class SpanBuilder {
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();

    public SpanBuilder append(CharSequence text) {
        mBuilder.append(text);
        return this;
    }

    /**
     * Each span covers just the range appended now: with 5 characters already present, appending
     * "now" sets the spans on 5 to 8, and the exclusive flags keep text appended later unstyled.
     */
    public SpanBuilder append(String text, Object[] spans) {
        int start = mBuilder.length();
        mBuilder.append(text);
        for (Object span : spans)
            mBuilder.setSpan(span, start, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /**
     * Returns the live builder itself, so later appends also change text already handed out.
     */
    public CharSequence build() {
        return mBuilder;
    }
}
