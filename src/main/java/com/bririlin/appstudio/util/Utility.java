package com.bririlin.appstudio.util;

import android.content.Context;

import com.bririlin.appstudio.AppStudioCore;

public class Utility {

    /**
     * @return the app's writable base directory: the external files dir, else the internal one
     */
    public static String getBaseFileDirString(Context context) {
        return AppStudioCore.getInstance().getAppStudioFilesDirectory(null).getAbsolutePath();
    }
}
