/*
 * A RadioButton with its check-mark drawable removed, so a group of them shows only text and
 * background, like segments.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class TypefaceSegmentedControlButton extends RadioButton {
    public TypefaceSegmentedControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
    }
}
