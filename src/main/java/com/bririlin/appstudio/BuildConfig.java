package com.bririlin.appstudio;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.bririlin.appstudio";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "appstudio";
    public static final int VERSION_CODE = 71;
    public static final String VERSION_NAME = "3.9.0";
    public static final boolean ENABLE_MULTIPUB = false;
}
