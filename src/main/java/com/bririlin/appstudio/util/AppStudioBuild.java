/*
 * Reads the optional asset git.properties and logs each key=value pair at info level; a missing or
 * unreadable asset logs one debug line and nothing else.
 */
package com.bririlin.appstudio.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build information: logs the git properties bundled as the asset git.properties, if any.
 */
public class AppStudioBuild {

    private static final String TAG = AppStudioBuild.class.getSimpleName();
    private static final String GIT_PROPERTIES = "git.properties";

    private final Context mContext;

    public AppStudioBuild(Context context) {
        mContext = context;
    }

    public void logGitProperties() {
        Properties properties = new Properties();
        try {
            InputStream in = mContext.getAssets().open(GIT_PROPERTIES);
            try {
                properties.load(in);
            } finally {
                // Closing in finally releases the stream even when load throws; either exception
                // is caught below and ends the method.
                in.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "No " + GIT_PROPERTIES + " bundled");
            return;
        }
        // The set of names has no defined order, so the log lines may come out in any order.
        for (String name : properties.stringPropertyNames()) {
            Log.i(TAG, name + "=" + properties.getProperty(name));
        }
    }
}
