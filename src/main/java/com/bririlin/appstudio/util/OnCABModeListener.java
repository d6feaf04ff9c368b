package com.bririlin.appstudio.util;

/**
 * Told when a list enters or leaves its contextual action bar (multi-select) mode.
 */
public interface OnCABModeListener {
    void startCABMode();

    void finishCABMode();
}
