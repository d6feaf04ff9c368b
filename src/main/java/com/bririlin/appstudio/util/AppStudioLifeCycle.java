/*
 * As activity lifecycle callbacks, it sets the application's current activity whenever one resumes
 * and clears it when that same activity pauses or is destroyed; the other callbacks do nothing.
 */
package com.bririlin.appstudio.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCoreApplication;

/**
 * Keeps AppStudioCoreApplication's current activity: the resumed one, cleared when it pauses or
 * is destroyed.
 */
public class AppStudioLifeCycle implements Application.ActivityLifecycleCallbacks {

    public AppStudioLifeCycle() {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppStudioCoreApplication.sInstance.setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        clearIfCurrent(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        clearIfCurrent(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Compares by identity so a late callback from an old activity does not clear a newer one: if
     * B has already resumed when A is destroyed, B stays current.
     */
    private void clearIfCurrent(Activity activity) {
        if (AppStudioCoreApplication.sInstance.getCurrentActivity() == activity) {
            AppStudioCoreApplication.sInstance.setCurrentActivity(null);
        }
    }
}
