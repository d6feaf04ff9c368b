package com.bririlin.appstudio.util;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Loads images into views asynchronously with Universal Image Loader (set up by
 * AppStudioCoreApplication), cached in memory and on disk.
 */
public class ImageDownloader {

    private static final String TAG = ImageDownloader.class.getSimpleName();

    private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public ImageDownloader() {
    }

    /**
     * Shows the first of the URLs that loads; on a failure the next one is tried. Absolute file
     * paths are loaded as file:// URIs.
     */
    public void download(ImageView view, String[] urls) {
        download(view, urls, 0);
    }

    private void download(final ImageView view, final String[] urls, int index) {
        if (view == null || urls == null) {
            return;
        }
        while (index < urls.length && urls[index] == null) {
            index++;
        }
        if (index >= urls.length) {
            return;
        }
        final int next = index + 1;
        String uri = urls[index].startsWith("/") ? "file://" + urls[index] : urls[index];
        ImageLoader.getInstance().displayImage(uri, view, mOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
                Log.w(TAG, "Failed to load image " + imageUri);
                download(view, urls, next);
            }
        });
    }
}
