package com.bririlin.appstudio.util.subscription;

import android.content.Context;

/**
 * The user's account as the left menu shows it.
 */
public interface AccountManager {

    boolean isLogin();

    String getAccountEmail();

    /**
     * Logs in when logged out, logs out when logged in.
     */
    void openAccount(Context context);
}
