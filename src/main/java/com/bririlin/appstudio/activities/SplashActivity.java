package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;

/**
 * Launch screen: initializes the application, starts the first config refresh, shows the splash
 * for getSplashTimeOut() ms, then the welcome page (when displayWelcomePage()) or the issue manager.
 */
public class SplashActivity extends AppStudioActivity {
    private static final String PREFERENCES_NAME = "SplashActivity";
    private static final String KEY_FIRST_LAUNCH_DONE = "FIRST_LAUNCH_DONE";

    protected ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStudioCore.getInstance().initializeApplication();
        getAppConfigManager().requestRefreshApplicationConfig();
        initializeView();
    }

    public void initializeView() {
        setContentView(R.layout.splash);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                launchMain();
            }
        }, getSplashTimeOut());
    }

    /** True to show the welcome/login page (root AppStudioLoginPage) instead of the issue manager. */
    public boolean displayWelcomePage() {
        return false;
    }

    protected boolean isFirstTimeLaunch() {
        return !getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getBoolean(KEY_FIRST_LAUNCH_DONE, false);
    }

    protected void launchMain() {
        // the user left the splash before the time-out
        if (isFinishing()) {
            return;
        }
        boolean welcome = displayWelcomePage();
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().putBoolean(KEY_FIRST_LAUNCH_DONE, true).apply();
        if (welcome) {
            setContentView(R.layout.welcome_login_page);
        } else {
            startActivity(new Intent(this, AppStudioCore.getInstance().getIssueManagerActivityClass()));
            finish();
        }
    }

    protected long getSplashTimeOut() {
        return 2000;
    }
}
