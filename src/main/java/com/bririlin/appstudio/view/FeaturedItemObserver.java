package com.bririlin.appstudio.view;

import com.bririlin.selvevio.common.event.Event;

/**
 * Told by a FeaturedItem about its issue's download progress and state changes.
 */
public interface FeaturedItemObserver {

    /** Another observer was added to the same item. */
    void notifyObserverAdded(FeaturedItemObserver other);

    /** @param isDownload true while downloading, false while unzipping */
    void notifyDownloadProgress(long bytesSoFar, long bytesExpected, boolean isDownload);

    void notifyDownloadProgressIndeterminate();

    void notifyStateUpdated(Event event);
}
