package com.bririlin.appstudio.util;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

/**
 * The app's logging: a static wrapper of android.util.Log plus reader navigation logs.
 */
public class Log {

    private static final String TAG = "AppStudioNavigation";

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void logPageView(Page page, int index) {
        d(TAG, "page view " + (page == null ? null : page.getIdentifier()) + " at index " + index);
    }

    public static void logIssueView(Issue issue) {
        d(TAG, "issue view " + (issue == null ? null : issue.getIdentifier()));
    }
}
