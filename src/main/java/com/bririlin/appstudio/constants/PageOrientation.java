package com.bririlin.appstudio.constants;

import android.content.res.Configuration;
import android.view.View;

/**
 * Page orientation. The codes equal Configuration.ORIENTATION_PORTRAIT / _LANDSCAPE and are the
 * values stored in Page.orientation and Issue.supportedOrientation.
 */
public enum PageOrientation {
    PORTRAIT(Configuration.ORIENTATION_PORTRAIT),
    LANDSCAPE(Configuration.ORIENTATION_LANDSCAPE);

    private final int code;

    PageOrientation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the orientation with that code, or null for null or an unknown code
     */
    public static PageOrientation orientationForCode(Integer code) {
        if (code != null) {
            for (PageOrientation orientation : values()) {
                if (orientation.code == code) {
                    return orientation;
                }
            }
        }
        return null;
    }

    /**
     * @param configurationOrientation a Configuration.orientation value
     */
    public static PageOrientation getPageOrientation(int configurationOrientation) {
        return configurationOrientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE : PORTRAIT;
    }

    /**
     * The orientation the view is shown in: its configuration's, or its shape when the
     * configuration gives none.
     */
    public static PageOrientation getPageOrientation(View view) {
        int orientation = view.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getPageOrientation(orientation);
        }
        return view.getWidth() > view.getHeight() ? LANDSCAPE : PORTRAIT;
    }
}
