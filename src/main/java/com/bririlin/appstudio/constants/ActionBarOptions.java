package com.bririlin.appstudio.constants;

/**
 * How the reader shows its action bar: SHOW = always shown, HIDE = hidden (drawer locked closed),
 * INTERACTIVE = overlay bar toggled by taps on the page.
 */
public enum ActionBarOptions {
    SHOW, HIDE, INTERACTIVE;

    /**
     * The app-wide reader action-bar mode. Not final so a flavour or a test can switch it.
     */
    public static ActionBarOptions actionBarOption = INTERACTIVE;

    public static ActionBarOptions getActionBarOption() {
        return actionBarOption;
    }
}
