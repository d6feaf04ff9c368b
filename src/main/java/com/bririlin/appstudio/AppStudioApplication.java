/*
 * Application subclass whose factory makes the core instance an AppStudio.
 */
package com.bririlin.appstudio;

/**
 * Application Class.
 */
public class AppStudioApplication extends AppStudioCoreApplication {
    @Override
    public AppStudioCore createAppStudioCoreInstance() {
        return new AppStudio();
    }
}
