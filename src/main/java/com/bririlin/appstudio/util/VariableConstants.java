package com.bririlin.appstudio.util;

/**
 * Run-time variable constants of the application; this flavour has none.
 */
public class VariableConstants {

    public VariableConstants() {
    }
}
