package com.bririlin.appstudio.util;

/**
 * Told when an entry of the left menu was chosen and the menu should close.
 */
public interface OnCloseLeftMenuListener {
    void notifyCloseLeftMenu();
}
