package com.bririlin.appstudio.util;

import com.bririlin.appstudio.BuildConfig;

/**
 * Build-time configuration of this flavour. The mode flags are plain static fields so a flavour
 * or a test can switch them; the rest are fixed.
 */
public final class Constants {

    private Constants() {
    }

    /** One-issue app: no store, bookmarks, notes or share in the reader. */
    public static boolean SINGLE_ISSUE_APP = false;
    /** Multi-publication mode (MultiPubConfigManager). */
    public static boolean ENABLE_MULTI_PUB = BuildConfig.ENABLE_MULTIPUB;

    /** Reader features. */
    public static boolean ENABLE_TABLET_PAGE_LEFT_NAV = true;
    public static boolean ENABLE_BOOKMARK = true;
    public static boolean ENABLE_TABLET_NOTE = true;
    public static boolean ENABLE_BOOKMARK_THUMBNAIL = false;
    public static boolean ENABLE_SEARCH = true;
    public static boolean ENABLE_SHARE = true;
    public static boolean ENABLE_SCRUBBER = true;
    public static boolean ENABLE_HIDE_BARS_ON_ADVERT = false;

    /** Store and subscriptions. */
    public static boolean ENABLE_IN_APP_PURCHASE = true;
    public static boolean ENABLE_STANDARD_SUBSCRIPTION = false;
    public static boolean DOVETAIL_ENABLED = false;

    /** Issue content management. */
    public static boolean ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = false;
    public static boolean ENABLE_DELETE_ISSUES_NOT_IN_JSON = false;

    public static boolean ENABLE_WEBVIEW_DEBUG = BuildConfig.DEBUG;

    /** Inputs of the user consent view. */
    public static boolean ASK_USER_CONSENT = false;
    public static boolean ENABLE_CRASHLYTICS = false;

    /** Screen orientation per device class: "portrait", "landscape" or "sensor". */
    public static String PHONE_ORIENTATION = "portrait";
    public static String TABLET_ORIENTATION = "sensor";

    /** One of the NotificationConstants providers, or "" for none. */
    public static String PUSH_PROVIDER = "";

    public static final int APP_VERSION_CODE = BuildConfig.VERSION_CODE;

    /** Issue.getDirection() value of right-to-left issues. */
    public static final String RIGHT_TO_LEFT = "rtl";

    /** Delay in ms before scrubber taps are accepted. */
    public static final int PAGE_SCROLL_ANIMATION_TIME = 500;

    /** Issues modified after this time (epoch ms) may use hardware acceleration. */
    public static final long HA_WIDGET_RELEASE_DATE = 0L;
}
