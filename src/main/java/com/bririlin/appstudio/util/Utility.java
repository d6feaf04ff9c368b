package com.bririlin.appstudio.util;

import android.content.Context;

import java.io.File;

public class Utility {

    /**
     * @return the app's writable base directory: the external files dir, else the internal one
     */
    public static String getBaseFileDirString(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
