package com.bririlin.appstudio.tracking;

import android.content.Context;

import com.bririlin.appstudio.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the Google Analytics v3 tracker (no analytics SDK is bundled): every event is
 * recorded in the log with its name and values.
 */
public class AppStudioGATrackerV3 extends AppStudioGATracker {

    private static final String TAG = AppStudioGATrackerV3.class.getSimpleName();

    public AppStudioGATrackerV3(Context context) {
    }

    @Override
    protected void sendEvent(String name, Object... values) {
        Log.i(TAG, "event " + name + " " + Arrays.toString(values));
    }
}
