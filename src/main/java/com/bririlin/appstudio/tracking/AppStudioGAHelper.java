package com.bririlin.appstudio.tracking;

/**
 * Holder for analytics helpers kept by the core; the stand-in analytics needs none.
 */
public class AppStudioGAHelper {

    public AppStudioGAHelper() {
    }
}
