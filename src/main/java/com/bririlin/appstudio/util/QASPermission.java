/*
 * Checks and requests Android runtime permissions: hasPermissions stops at the first permission
 * not granted, and requestPermissions finds the Activity behind the given context so the user's
 * answer reaches that activity.
 */
package com.bririlin.appstudio.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions.
 */
public class QASPermission {

    private static final String TAG = QASPermission.class.getSimpleName();

    /**
     * @return true when every permission is granted
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // With no permissions passed the loop never runs, so the result is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions; the answer reaches the activity's onRequestPermissionsResult with
     * requestCode.
     */
    public static void requestPermissions(Context context, String[] permissions, int requestCode) {
        // Unwraps wrappers down to the activity; a base context that is neither ends the loop and
        // only a warning is logged.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
        } else {
            Log.w(TAG, "No activity to request permissions from");
        }
    }
}
