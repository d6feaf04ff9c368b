package com.bririlin.appstudio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences files.
 */
public class SharedPreferencesHelper {

    private static final String CONFIG_PREFERENCES = "appstudio_config";
    private static final String NEW_BADGE_PREFERENCES = "appstudio_new_badge";
    private static final String LOGIN_PREFERENCES = "appstudio_login";

    /**
     * Key "CONFIGURATION_URL": config URL of the switched publication.
     */
    public static SharedPreferences getConfigPreferences(Context context) {
        return context.getSharedPreferences(CONFIG_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Keys "lastSeenDate" + publication: when the user last saw the featured issues.
     */
    public static SharedPreferences getNewBadgePreferences(Context context) {
        return context.getSharedPreferences(NEW_BADGE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The AppStudio account login (AppStudioLoginHelper).
     */
    public static SharedPreferences getLoginPreferences(Context context) {
        return context.getSharedPreferences(LOGIN_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Clears the publication state (switched publication, new badges) on an application reset;
     * the account login is kept.
     */
    public static void clearUsedPreferences(Context context) {
        getConfigPreferences(context).edit().clear().apply();
        getNewBadgePreferences(context).edit().clear().apply();
    }
}
