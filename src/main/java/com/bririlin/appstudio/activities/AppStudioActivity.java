/*
 * Base activity for the app's screens: on create it applies the app's orientation rule and
 * status-bar theme, on start the action-bar theme, and on every resume it runs the page-view
 * tracking path. Tracking goes through `trackGAPageView`, which calls the `trackGACurPage` hook
 * only when tracking is enabled; the hook is empty here, so subclasses supply the actual tracking.
 * The orientation helpers read the current resource configuration, and the "view" variants also
 * take the device class into account.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.ApplicationConfigManager;

public class AppStudioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // configure activity orientation
        AppStudioCore.getInstance().setActivityOrientation(this);
        // set color on status bar
        ThemeManager.setThemeOnStatusBar(getWindow());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // set color on action bar
        ThemeManager.setThemeOnActionBar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a screen brought back from the background is counted again.
        trackGAPageView();
    }

    protected ApplicationConfigManager getAppConfigManager() {
        return AppStudioCore.getInstance().getApplicationConfigManager();
    }

    @Override
    public Display getDisplay() {
        // Returns the window service's default display instead of the framework's own lookup.
        return ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
    }

    protected PageOrientation getOrientation() {
        return PageOrientation.getPageOrientation(getResources()
                .getConfiguration().orientation);
    }

    protected boolean isPortrait() {
        return getOrientation() == PageOrientation.PORTRAIT;
    }

    protected boolean isLandscape() {
        return getOrientation() == PageOrientation.LANDSCAPE;
    }

    protected boolean isPortraitView() {
        // On a smartphone this is true in both orientations, so phone layouts always use the
        // portrait view.
        return AppStudioCore.getInstance().isSmartPhone() || getOrientation() == PageOrientation.PORTRAIT;
    }

    protected boolean isLandscapeView() {
        // True only on a non-smartphone in landscape; on a phone it is never true, so exactly one
        // of the two view checks holds there.
        return !AppStudioCore.getInstance().isSmartPhone() && getOrientation() == PageOrientation.LANDSCAPE;
    }

    // track current page in GA
    protected void trackGAPageView() {
        // When tracking is disabled the hook is skipped entirely; when enabled, nothing is sent
        // unless a subclass overrides `trackGACurPage`.
        if (isGAEnabled()) {
            trackGACurPage();
        }
    }

    protected boolean isGAEnabled() {
        return AppStudioGATracker.isGAEnabled();
    }

    // tracking the name of page
    protected void trackGACurPage() {
        // add tracker in sub-activity
    }

}
