package net.teltevia.revenge.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button used by name in the layouts (login buttons). No font file ships with the app, so it
 * keeps the default typeface.
 */
public class FontButton extends Button {

    public FontButton(Context context) {
        super(context);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
