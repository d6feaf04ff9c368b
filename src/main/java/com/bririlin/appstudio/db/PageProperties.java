package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.util.Log;

/**
 * Per-issue display properties derived from its pages.
 */
public class PageProperties {

    private static final String TAG = "PageProperties";

    public interface AccelerationCallback {
        void notifyAcceleration(boolean shouldAccelerate);
    }

    /**
     * Answers (once, synchronously) whether the issue's reader needs hardware acceleration: true
     * when any of its pages has accelerated=1.
     */
    public static void shouldAccelerateIssue(Context context, SQLiteDatabase db, String issueIdentifier, AccelerationCallback callback) {
        boolean accelerate = false;
        if (issueIdentifier != null) {
            try {
                accelerate = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM Page AS p INNER JOIN Issue AS i "
                        + "ON p.issue=i._id WHERE i.identifier=? AND p.accelerated=1", new String[] {issueIdentifier}) > 0;
            } catch (Exception ex) {
                Log.w(TAG, "Failed to read the acceleration of issue " + issueIdentifier, ex);
            }
        }
        callback.notifyAcceleration(accelerate);
    }
}
