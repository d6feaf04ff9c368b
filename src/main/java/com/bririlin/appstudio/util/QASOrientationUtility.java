package com.bririlin.appstudio.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

/**
 * Screen orientation of the reader screens, from the page and its issue.
 */
public class QASOrientationUtility {

    private static final String TAG = QASOrientationUtility.class.getSimpleName();

    /**
     * Requests the orientation the page allows: an issue with a single supported orientation is
     * locked to it; outside sensor mode the device class's configured orientation applies; in
     * sensor mode a page without a variation in the other orientation is locked to its own,
     * otherwise the screen rotates with the sensor when the system's auto-rotate is on.
     *
     * @param page the page shown, may be null
     */
    public static void setProperOrientation(Activity activity, Page page, SQLiteDatabase db) {
        AppStudioCore core = AppStudioCore.getInstance();
        Issue issue = page == null ? null : page.getIssue();
        try {
            if (issue != null) {
                issue.refreshIfLazy(db);
                PageOrientation only = PageOrientation.orientationForCode(issue.getSupportedOrientation());
                if (only != null) {
                    request(activity, sensorOrientation(only));
                    return;
                }
            }
            if (!core.isSensor()) {
                core.setActivityOrientation(activity);
                return;
            }
            PageOrientation pageOrientation = page == null ? null : page.getOrientation();
            if (pageOrientation != null) {
                PageOrientation other = pageOrientation == PageOrientation.PORTRAIT
                        ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT;
                if (page.getPageForVariation(db, other) == null) {
                    request(activity, sensorOrientation(pageOrientation));
                    return;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to read the page orientation", e);
        }
        request(activity, isAutoRotateOn(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    /**
     * Re-applies the page's orientation after the system auto-rotate setting changed.
     */
    public static void updateOrientationForDevice(Activity activity, boolean selfChange, Page page, SQLiteDatabase db) {
        setProperOrientation(activity, page, db);
    }

    private static int sensorOrientation(PageOrientation orientation) {
        return orientation == PageOrientation.LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    private static boolean isAutoRotateOn(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    private static void request(Activity activity, int orientation) {
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
    }
}
