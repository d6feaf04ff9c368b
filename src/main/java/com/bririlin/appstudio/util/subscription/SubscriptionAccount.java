package com.bririlin.appstudio.util.subscription;

import android.content.Context;

import com.bririlin.appstudio.util.Log;

/**
 * Account of the base flavour, which has no subscription login: never logged in. The AppStudio
 * flavour uses AppStudioAccount instead.
 */
public class SubscriptionAccount implements AccountManager {

    private static final String TAG = SubscriptionAccount.class.getSimpleName();

    public SubscriptionAccount() {
    }

    @Override
    public boolean isLogin() {
        return false;
    }

    @Override
    public String getAccountEmail() {
        return null;
    }

    @Override
    public void openAccount(Context context) {
        Log.i(TAG, "No subscription account in this flavour");
    }
}
