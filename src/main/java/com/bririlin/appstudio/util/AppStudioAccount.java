package com.bririlin.appstudio.util;

import android.app.Activity;
import android.content.Context;

import com.bririlin.appstudio.util.subscription.AccountManager;

/**
 * The AppStudio account, kept by AppStudioLoginHelper.
 */
public class AppStudioAccount implements AccountManager {

    public AppStudioAccount() {
    }

    @Override
    public boolean isLogin() {
        return AppStudioLoginHelper.isLogin();
    }

    @Override
    public String getAccountEmail() {
        return AppStudioLoginHelper.getLoginEmail();
    }

    /**
     * Logged out: shows the login dialog (context must be an Activity). Logged in: logs out.
     */
    @Override
    public void openAccount(Context context) {
        if (AppStudioLoginHelper.isLogin()) {
            AppStudioLoginHelper.logout(context);
        } else {
            AppStudioLoginHelper.showLoginDialog((Activity) context, false);
        }
    }
}
