/*
 * Splash screen that shows an image chosen for the current orientation and, after the splash
 * timeout, calls `launchMain`. The welcome page is offered only to users who are not logged in and
 * are launching for the first time.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.util.AppStudioLoginHelper;

public class AppStudioSplashActivity extends SplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean displayWelcomePage() {
        // Both conditions must hold; a logged-in user never sees the welcome page, even on a first
        // launch.
        return !AppStudioLoginHelper.isLogin() && isFirstTimeLaunch();
    }

    @Override
    public void initializeView() {
        setContentView(R.layout.splash);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ((ImageView) findViewById(R.id.splash_image)).setImageResource(AppStudioCore
                .getInstance().getSplashImageResourceId(getOrientation()));
        // `launchMain` runs once, `getSplashTimeOut()` milliseconds later, on the looper of the
        // thread that created this Handler.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                launchMain();
            }
        }, getSplashTimeOut());
    }
}
