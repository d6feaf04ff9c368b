package com.bririlin.appstudio.constants;

/**
 * Page widths the publishing tool writes for content authored at iPad sizes.
 */
public class ContentSize {

    public static final int IPAD_PORTRAIT_WIDTH = 768;
    public static final int IPAD_LANDSCAPE_WIDTH = 1024;

    /**
     * Rule: a page width other than the iPad widths (768, 1024) marks content authored for Android sizes.
     */
    public static boolean isAndroidContent(int width) {
        return width != IPAD_PORTRAIT_WIDTH && width != IPAD_LANDSCAPE_WIDTH;
    }
}
