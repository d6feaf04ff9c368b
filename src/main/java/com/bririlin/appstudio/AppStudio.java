/*
 * Adds publication switching to the core application object. The chosen configuration URL is kept
 * in the config shared preferences and returned as the database identifier suffix, falling back to
 * the parent's suffix when none is stored. switchPublication stores the URL, drops the cached
 * config manager, history manager and database helpers, then seeds and refreshes the configuration
 * against a new writable database. A separate pair of static publication database helpers, one for
 * writes and one for reads, is created lazily and is not reset by a switch.
 */
package com.bririlin.appstudio;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.bririlin.appstudio.activities.AppStudioSplashActivity;
import com.bririlin.appstudio.activities.AppStudioStoreActivity;
import com.bririlin.appstudio.db.PublicationDatabaseHelper;
import com.bririlin.appstudio.util.AppStudioAccount;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.appstudio.util.subscription.AccountManager;

public class AppStudio extends AppStudioCore {

    private static final String TAG = AppStudio.class.getSimpleName();

    private static final String CONFIG_PREF_URL = "CONFIGURATION_URL";

    /**
     * Static, so every instance shares these helpers; they are separate from the inherited helpers
     * that switchPublication closes.
     */
    private static PublicationDatabaseHelper writablePublicationDatabaseHelper = null;
    private static PublicationDatabaseHelper readablePublicationDatabaseHelper = null;

    @Override
    public void initializeApplication() {

        // Read before the parent call so the check below sees the state on entry, not any change
        // the parent makes.
        boolean isAppInitialized = this.isAppInitialized;

        super.initializeApplication();

        /** If this application was not initialized yet and no publication has been switched to, then
         * ensure the app configuration record is up to date.
         */

        if (!isAppInitialized) {
            // A stored URL means switchPublication already seeded and refreshed the configuration
            // for that publication, so the default record is only checked when none is stored.
            if (!hasSwitchedPublication()) {
                getApplicationConfigManager().ensureAppConfigRecordIsUpToDate();
            }
        }
    }

    /**
     *
     * AppStudio check for this flag to know whether this is a multi-pub app
     */
    @Override
    public boolean enabledMultiPub() {
        // Returns the parent's value unchanged.
        return super.enabledMultiPub();
    }

    /**
     * The URL is stored first so getDbIdentifierSuffix already returns it when the helpers are
     * recreated; passing null removes the stored URL and the suffix falls back to the parent's.
     */
    public void switchPublication(String config_url) {
        // Store the URI we are switching to
        storeConfigUrl(config_url);

        // Null out some objects so they are re initialized with the correct DB
        mApplicationConfigManager = null;
        historyManager = null;
        // Each helper is closed before being dropped so its open database is released rather than
        // left behind for the old publication.
        if (writableDatabaseHelper != null) {
            writableDatabaseHelper.close();
            writableDatabaseHelper = null;
        }
        if (readableDatabaseHelper != null) {
            readableDatabaseHelper.close();
            readableDatabaseHelper = null;
        }

        // Re-init the application config for this URI
        ApplicationConfigManager configManager = getApplicationConfigManager();
        // Seeding writes the initial record for the new URL; the refresh request then asks for
        // current configuration on top of it.
        configManager.seedApplicationConfig(getWritableDatabase(), config_url);
        configManager.requestRefreshApplicationConfig();
    }

    @Override
    protected String getDbIdentifierSuffix() {
        // Example: with no stored URL the preference read gives null, so the parent's suffix is
        // returned.
        String identifier = SharedPreferencesHelper.getConfigPreferences(AppStudioCoreApplication.sInstance)
                .getString(CONFIG_PREF_URL, null);
        if (identifier == null) {
            identifier = super.getDbIdentifierSuffix();
        }
        return identifier;
    }

    private void storeConfigUrl(String configUrl) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getConfigPreferences(AppStudioCoreApplication.sInstance).edit();

        if (configUrl != null) {
            editor.putString(CONFIG_PREF_URL, configUrl);
        } else {
            editor.remove(CONFIG_PREF_URL);
        }

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the reads in getDbIdentifierSuffix see the new value right away.
        editor.apply();
    }

    protected boolean hasSwitchedPublication() {
        return SharedPreferencesHelper.getConfigPreferences(AppStudioCoreApplication.sInstance)
                .getString(CONFIG_PREF_URL, null) != null;
    }

    @Override
    public Class getNotificationLaunchActivityClass() {
        return AppStudioSplashActivity.class;
    }

    @Override
    public AccountManager getAccountManager() {
        // Created on first call and reused afterwards.
        if (mAccountManager == null) {
            mAccountManager = new AppStudioAccount();
        }
        return mAccountManager;
    }

    @Override
    public Class getIssueManagerActivityClass() {
        return AppStudioStoreActivity.class;
    }

    // AppStudio publication DB getters.
    public SQLiteDatabase getWritablePublicationDatabase() {
        return getWritablePublicationDatabaseHelper().getWritableDatabase();
    }

    public SQLiteDatabase getReadablePublicationDatabase() {
        return getReadablePublicationDatabaseHelper().getReadableDatabase();
    }

    /**
     * Built on first use; both getters call the same factory, so reads and writes go through two
     * distinct helper objects.
     */
    protected SelveVioDatabaseHelper getWritablePublicationDatabaseHelper() {
        if (writablePublicationDatabaseHelper == null) {
            writablePublicationDatabaseHelper = createPublicationDb();
        }
        return writablePublicationDatabaseHelper;
    }

    protected SelveVioDatabaseHelper getReadablePublicationDatabaseHelper() {
        if (readablePublicationDatabaseHelper == null) {
            readablePublicationDatabaseHelper = createPublicationDb();
        }
        return readablePublicationDatabaseHelper;
    }

    /**
     * Each call builds a new helper; the two getters above cache the result.
     */
    protected synchronized PublicationDatabaseHelper createPublicationDb() {
        return new PublicationDatabaseHelper(AppStudioCoreApplication.sInstance);
    }

    /**
     * Throws ClassCastException when the core instance is not an AppStudio, such as the plain
     * AppStudioCore the base application creates.
     */
    public static AppStudio getAppStudioInstance() {
        return (AppStudio) getInstance();
    }

}
