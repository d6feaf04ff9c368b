package com.bririlin.appstudio.util;

import android.content.Context;

/**
 * File cache manager kept by the core. Nothing in the app caches files through it: images are
 * cached by Universal Image Loader.
 */
public class FileCacheManager {

    public FileCacheManager(Context context) {
    }
}
