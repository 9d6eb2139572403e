/*
 * A Button whose temporary disabling is only visual.
 */
package ch.nth.cityhighlights.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MenuButton extends Button {
    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTemporaryDisabled(boolean disabled) {
        // Changes only the transparency, to half or full, and leaves the enabled state and clicks
        // untouched.
        setAlpha(disabled ? 0.5f : 1f);
    }
}
