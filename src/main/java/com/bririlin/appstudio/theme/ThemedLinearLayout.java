package com.bririlin.appstudio.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of themed panels (the left menu); its colours come from ThemeManager where it styles
 * its items.
 */
public class ThemedLinearLayout extends LinearLayout {

    public ThemedLinearLayout(Context context) {
        super(context);
    }

    public ThemedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
