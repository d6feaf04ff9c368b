/*
 * Holds the single process-wide core object that screens and services reach through getInstance(),
 * and most of its methods pass work on to AppStudioCoreApplication.sInstance. It builds its
 * helpers lazily on first use: config, install, history, billing and cache managers, trackers, and
 * the static database helpers shared by every caller. initializeApplication() must run before
 * anything that uses getAppContext(), because appContext stays null until then. A config-update
 * broadcast whose instance hash matches this object triggers an auto download of the latest issue
 * through the event centre. resetApplicationState() tears down the main database and config state
 * so later getters rebuild them.
 */
package com.bririlin.appstudio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.bririlin.appstudio.activities.AppStudioSettingsActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SplashActivity;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.activities.TabletBookmarkActivity;
import com.bririlin.appstudio.activities.TabletBookmarkListActivity;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.AppStudioDatabaseHelper;
import com.bririlin.appstudio.db.AppStudioMarketHistoryDatabaseHelper;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.db.PageProperties.AccelerationCallback;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.db.SearchResult;
import com.bririlin.appstudio.install.InstallManager;
import com.bririlin.appstudio.notification.NotificationConstants;
import com.bririlin.appstudio.smartphone.activity.SmartPhonePageViewActivity;
import com.bririlin.appstudio.tracking.AppStudioGAHelper;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.tracking.AppStudioGATrackerV3;
import com.bririlin.appstudio.util.AppStudioBuild;
import com.bririlin.appstudio.util.AppStudioUserItemTitleProvider;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.FileCacheManager;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.LazyMediaPlayer;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.MultiPubConfigManager;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.appstudio.util.UserItemTitleProvider;
import com.bririlin.appstudio.util.subscription.AccountManager;
import com.bririlin.appstudio.util.subscription.DovetailSubscription;
import com.bririlin.appstudio.util.subscription.SelveVioSubscription;
import com.bririlin.appstudio.util.subscription.SubscriptionAccount;
import com.bririlin.appstudio.util.subscription.SubscriptionInterface;
import com.bririlin.selvevio.common.event.EventCentre;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Use getInstance() to get singleton instance of this class
 */
public class AppStudioCore {

    /**
     * Config-update broadcasts carry this object's hashCode under this key, and the receiver from
     * getConfigUpdateReceiver acts only when the value matches. A missing extra reads as 0.
     */
    public static final String EXTRA_KEY_INSTANCE_HASH = "APPSTUDIO_INSTANCE_HASH";

    public static String searchQuery = null;
    /**
     * resetApplicationState() sets this back to false.
     */
    public static boolean mShouldCurrentlyReadingVisible = false;
    public static int mCurrentTopLevelActivityIndex;
    /**
     * singleton instance
     */
    public static AppStudioCore instance;
    /**
     * Number of threads in the fixed pool that getIssueImageExecutor builds.
     */
    protected static final int MAX_ISSUE_IMAGE_DOWNLOAD_THREADS = 5;
    private static final String TAG = AppStudioCore.class.getSimpleName();
    /**
     * Static, so it is shared by every core object in the process and is built only once by
     * getUserAgent().
     */
    private static String userAgent;
    /**
     * The four helpers are static and lazily created. The readable and writable getters keep
     * separate helper objects, and both main helpers come from createDbHelper().
     */
    protected static SelveVioDatabaseHelper writableDatabaseHelper;
    protected static SelveVioDatabaseHelper readableDatabaseHelper;
    protected static SelveVioDatabaseHelper writableMarketDatabaseHelper;
    protected static SelveVioDatabaseHelper readableMarketDatabaseHelper;
    /**
     * Null until initializeApplication() runs, so getAppContext(), isSmallTablet(),
     * getAssetFileName(), getContentDisplayWidth() and resetApplicationState() depend on that
     * call.
     */
    protected static Context appContext;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread needs one.
     */
    protected Handler handler = new Handler();
    protected ApplicationConfigManager mApplicationConfigManager;
    protected InstallManager mInstallManager;
    protected FileCacheManager fileCacheManager;
    protected ImageDownloader imageDownloader;
    protected HistoryManager historyManager;
    /**
     * Held weakly so a stored anchor view does not keep its screen alive, and
     * getMediaControllerAnchor() returns null once it is collected.
     */
    protected WeakReference<View> mediaControllerAnchor;
    protected Executor issueImageExecutor;
    protected BillingManager billingManager;
    /**
     * Each core object has its own event centre, and the static getEventCentre() returns the
     * singleton's.
     */
    protected EventCentre mEventCentre = new EventCentre();
    protected SearchResult searchResult;
    /**
     * Guards initializeApplication() against running twice. It is set only after every step
     * succeeds and is cleared by resetApplicationState().
     */
    protected boolean isAppInitialized = false;
    protected AppStudioGATracker tracker;
    /**
     * Holds a private array copy made by setCurrentPageSet(). The getter hands out that array
     * itself.
     */
    protected Page[] currentPageSet;

    protected AppStudioGAHelper trackerHelper;

    protected SearchDatabaseHelper mSearchDatabaseHelper;
    protected AccountManager mAccountManager;

    protected UserItemTitleProvider mUserItemTitleProvider;

    /**
     * Field initializers such as handler and mEventCentre have already run when this body starts.
     * The instance is published before onCreate() so that the hook can call getInstance() without
     * re-entering the application factory.
     */
    public AppStudioCore() {
        // Make sure that the AppStudio instance stays a singleton
        if (instance != null) {
            // A second construction fails here, which keeps every caller of getInstance() on one
            // object.
            throw new IllegalStateException("AppStudio Application should " +
                "be a singleton");
        }
        instance = this;

        onCreate();
    }

    /**
     * Prefixes an event name with the package name: for package com.bririlin.appstudio, "X"
     * becomes "com.bririlin.appstudio.X". The bare name is returned only when getInstance() yields
     * null.
     */
    public static String getIntentNamespace(String event) {
        AppStudioCore app = getInstance();
        if (app != null) {
            return AppStudioCoreApplication.sInstance.getPackageName() + "." + event;
        }
        return event;
    }

    /**
     * No null check, so this relies on getInstance() producing an instance.
     */
    public static EventCentre getEventCentre() {
        return getInstance().mEventCentre;
    }

    /**
     * Base AppStudio application specific initialization. This includes initalization of
     * ApplicationConfiguration as well as UserAgent string.
     */
    public void initializeApplication() {
        // Later calls are no-ops. If a step throws, the flag stays false and the next call starts
        // over, registering another config receiver.
        if(isAppInitialized == false){
            // Initialize the install manager.
            getInstallManager();

            // Must be set before anything that calls getAppContext(), including autoDownloadIssue
            // via the registered receiver.
            appContext = AppStudioCoreApplication.sInstance.getApplicationContext();
            getApplicationConfigManager().registerForApplicationConfigJsonUpdates(getConfigUpdateReceiver());

            // Writes the bundled scripts to storage on every initialization, overwriting older
            // copies.
            saveJavascript();

            new AppStudioBuild(AppStudioCoreApplication.sInstance).logGitProperties();
            // Initialize and cache the user agent
            getUserAgent();

            // If on KitKat or higher, turn on web view debugging.
            if (Constants.ENABLE_WEBVIEW_DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // Looked up by reflection and invoked statically (null target). Any failure is
                    // only logged and start-up goes on.
                    Method debuggingEnabled = WebView.class.getMethod("setWebContentsDebuggingEnabled", boolean.class);
                    debuggingEnabled.invoke(null, true);
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to initialize WebView debug.", t);
                }
            }

            // Reached only when every step above completed without throwing.
            isAppInitialized = true;
        }
    }

    public int getDeviceWidth() {


        // Screen dimensions are recomputed on every call before mWidth is read, so the value
        // follows the current configuration.
        AppStudioCoreApplication.sInstance.initialiseScreenDimensions();
        return AppStudioCoreApplication.sInstance.mWidth;
    }

    public int getEightyPercentWidth(){
        // The product is truncated toward zero: 1080 gives 864, and 1001 gives 800.8, which
        // becomes 800.
        return (int) (getDeviceWidth() * 0.8);
    }
    /**
     * Determine if the current device is a smart phone
     *
     * @return True if the application should render with smart phone look and feel, else false.
     */
    public boolean isSmartPhone() {
        return AppStudioCoreApplication.sInstance.isSmartPhone;
    }

    public boolean isSensor(){
        // True when the orientation constant for the current device class is "sensor". equals is
        // called on the constants themselves, so they must not be null.
        return (getInstance().isSmartPhone() && Constants.PHONE_ORIENTATION.equals("sensor")) ||
                !getInstance().isSmartPhone() && Constants.TABLET_ORIENTATION.equals("sensor");
    }

    public boolean isSmallTablet() {
        // Any resource text other than "true", in any letter case, parses as false.
        return Boolean.parseBoolean(getAppContext().getResources().getString(R.string.is_small_tablet));
    }

    /**
     * create a specific tracker impl
     *
     * @return specific tracker
     */
    public AppStudioGATracker createTracker() {
        // Override to supply another tracker. getGATracker() builds it once and caches it.
        return new AppStudioGATrackerV3(AppStudioCoreApplication.sInstance);
    }

    /**
     * @return previously create tracker (lazy)
     */
    public AppStudioGATracker getGATracker() {
        // Lazy and unsynchronized. The first call creates the tracker, and later calls return the
        // same one.
        if (tracker == null) {
            tracker = createTracker();
        }
        return tracker;
    }

    public AppStudioGAHelper getAppStudioGAHelper() {
        if (trackerHelper == null) {
            trackerHelper = new AppStudioGAHelper();
        }
        return trackerHelper;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A non-empty config URL gives a per-URL database name through the absolute value of its
     * hashCode, so a hash of -123 gives suffix "123". A null or empty identifier uses the helper's
     * default name. Math.abs leaves Integer.MIN_VALUE negative, which gives "-2147483648".
     */
    protected synchronized SelveVioDatabaseHelper createDbHelper() {

        Context applicationContext = getApplicationContext();
        String dbIdentifierSuffix = getDbIdentifierSuffix();

        if (dbIdentifierSuffix != null && dbIdentifierSuffix.length() > 0) {
            String dbNameSuffix = "" + Math.abs(dbIdentifierSuffix.hashCode());
            return new AppStudioDatabaseHelper(applicationContext, dbNameSuffix);
        }
        return new AppStudioDatabaseHelper(applicationContext);
    }

    /**
     * Override hook; the default ties the database name to the primary config URL.
     */
    protected String getDbIdentifierSuffix() {
        return getApplicationConfigManager().getPrimaryConfigUrl(AppStudioCoreApplication.sInstance);
    }

    /**
     * Obtains a readable market history {@link SQLiteDatabase} for the app.
     * The helper is created lazily and reused for each requester.
     *
     * @return
     *     A readable database.
     */
    public SQLiteDatabase getReadableMarketDatabase() {
        // Built once and then reused. Clearing market history goes through this handle.
        if (readableMarketDatabaseHelper == null) {
            readableMarketDatabaseHelper = createMarketDbHelper();
        }

        return readableMarketDatabaseHelper.getReadableDatabase();
    }

    /**
     * Obtains a writable market history {@link SQLiteDatabase} for the app.  This is method is
     * thread-safe; database creation occurs only once, and the reference it is
     * returned to each requester.
     *
     * @return
     *     A writable database.
     */
    public synchronized SQLiteDatabase getWritableMarketDatabase() {
        // Synchronized on this object, like getWritableDatabase(), so only one helper is created
        // under concurrent first calls.
        if (writableMarketDatabaseHelper == null) {
            writableMarketDatabaseHelper = createMarketDbHelper();
        }

        return writableMarketDatabaseHelper.getWritableDatabase();
    }

    /**
     * Override to specify your own DatabaseHelper
     */
    protected synchronized SelveVioDatabaseHelper createMarketDbHelper() {
        // Both market getters call this once each, so the readable and writable market handles
        // come from separate helper objects.
        return new AppStudioMarketHistoryDatabaseHelper(getApplicationContext());
    }

    /**
     * Obtains a writable {@link SQLiteDatabase} for the app.  This is method is
     * thread-safe; database creation occurs only once, and the reference it is
     * returned to each requester.
     *
     * @return
     *     A writable database.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (writableDatabaseHelper == null) {
            // The helper is created with the config URL current at this moment. Later config
            // changes do not rename it until resetApplicationState() drops it.
            writableDatabaseHelper = createDbHelper();
        }

        return writableDatabaseHelper.getWritableDatabase();
    }

    /**
     * Obtains a readable {@link SQLiteDatabase} for the app. The helper is
     * created lazily and reused for each requester.
     *
     * @return
     *     A readable database.
     */
    public SQLiteDatabase getReadableDatabase() {
        if (readableDatabaseHelper == null) {
            // Built separately from the writable helper, though both come from createDbHelper().
            readableDatabaseHelper = createDbHelper();
        }

        return readableDatabaseHelper.getReadableDatabase();
    }

    public ApplicationConfigManager getApplicationConfigManager() {
        // The multi-pub choice is fixed on first use. A changed flag takes effect only after
        // resetApplicationState() nulls the field.
        if(mApplicationConfigManager == null){
            if(enabledMultiPub()){
                mApplicationConfigManager = new MultiPubConfigManager(getApplicationContext());
            }else{
                mApplicationConfigManager = new ApplicationConfigManager(getApplicationContext());
            }
        }
        return mApplicationConfigManager;
    }

    public InstallManager getInstallManager() {
        if(mInstallManager == null){
            // Plain lazy singletons per core object; none of these getters is synchronized.
            mInstallManager = new InstallManager();
        }
        return mInstallManager;
    }

    public ImageDownloader getImageDownloader() {
        if(imageDownloader == null){
            imageDownloader = new ImageDownloader();
        }
        return imageDownloader;
    }

    public HistoryManager getHistoryManager() {
        if(historyManager == null){
            historyManager = new HistoryManager();
        }
        return historyManager;
    }

    public FileCacheManager getFileCacheManager() {
        if(fileCacheManager == null){
            // The cache manager is bound to the application context, not an activity.
            fileCacheManager = new FileCacheManager(getApplicationContext());
        }
        return fileCacheManager;
    }

    /**
     * Sends ISSUE_INSTALL_REQUEST with the identifier under ISSUE_ID. The install itself happens
     * in whatever listens on the event centre.
     */
    public void requestInstall(String identifier) {
        Bundle data = new Bundle();
        data.putString("ISSUE_ID", identifier);
        mEventCentre.send("ISSUE_INSTALL_REQUEST", data);
    }


    /**
     * Get the {@link Executor} used to download issue images.
     *
     * @return
     *     the global thread pool executor for issue image downloads
     */
    public Executor getIssueImageExecutor() {
        // The pool keeps its threads for the life of this object, and nothing here shuts it down.
        if (issueImageExecutor == null) {
            // Thread pool used to download issue thumbnails
            issueImageExecutor = Executors.newFixedThreadPool(MAX_ISSUE_IMAGE_DOWNLOAD_THREADS);
        }
        return issueImageExecutor;
    }

    public LazyMediaPlayer getMediaPlayer() {
        // Returns a new player on every call; nothing is cached.
        return new LazyMediaPlayer();
    }

    /**
     * Access to the singleton instance of the {@link AppStudioCore}.
     *
     * @param <T> type of core class
     * @return singleton instance
     */
    public static <T extends AppStudioCore> T getInstance() {
        // Falls back to the application's factory when no instance exists yet. The cast is
        // unchecked, so a caller asking for the wrong subclass gets a ClassCastException at its
        // own assignment.
        if (instance == null) {
            instance = AppStudioCoreApplication.sInstance.getAppStudioCoreInstance();
        }
        return (T) instance;
    }

    /**
     * Drops the config and history managers so their getters rebuild them, and closes and deletes
     * the main database. It then clears the used preferences. Market database helpers, billing,
     * install, cache and tracker objects are left in place.
     */
    public void resetApplicationState() {
        mApplicationConfigManager = null;
        historyManager = null;
        isAppInitialized = false;
        mShouldCurrentlyReadingVisible = false;
        String dbNameToDelete = null;
        // The writable helper's database name wins. The readable helper's name is used only when
        // no writable helper existed.
        if (writableDatabaseHelper != null) {
            dbNameToDelete = writableDatabaseHelper.getDatabaseName();
            writableDatabaseHelper.close();
            writableDatabaseHelper = null;
        }
        if (readableDatabaseHelper != null) {
            if(dbNameToDelete == null) {
                dbNameToDelete = readableDatabaseHelper.getDatabaseName();
            }
            readableDatabaseHelper.close();
            readableDatabaseHelper = null;
        }
        if(dbNameToDelete != null) {
            // Deleting the file after both helpers are closed and nulled makes the next getter
            // create a fresh database through createDbHelper().
            getAppContext().deleteDatabase(dbNameToDelete);
        }
        SharedPreferencesHelper.clearUsedPreferences(AppStudioCoreApplication.sInstance);
    }

    public View getMediaControllerAnchor() {
        if (mediaControllerAnchor != null) {
            return mediaControllerAnchor.get();
        }
        return null;
    }

    public void setMediaControllerAnchor(View mediaControllerAnchor) {
        // The old weak reference is cleared before being replaced. Passing null stores an empty
        // reference, so the getter returns null.
        if (this.mediaControllerAnchor != null) {
            this.mediaControllerAnchor.clear();
        }
        this.mediaControllerAnchor = new WeakReference<View>(mediaControllerAnchor);
    }

    public BillingManager getBillingManager() {
        // Creates and initializes the manager only when in-app purchase is enabled and none
        // exists. The else branch also runs when a manager already exists, so that log line
        // appears on every later call. With the flag off, this returns null.
        if (Constants.ENABLE_IN_APP_PURCHASE && billingManager == null) {
            billingManager = BillingManager.createInstance(getApplicationContext());
            billingManager.initialize();
            Log.i(TAG, "BillingManager initialized()");
        } else {
            Log.i(TAG, "BillingManager not initialized while flag is:" + Constants.ENABLE_IN_APP_PURCHASE);
        }
        return billingManager;
    }

    public void handleSubscriptionPurchased(String sku) {
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        Bundle bundle = new Bundle();
        bundle.putString("SUBSCRIPTION_ID", sku);
        eventCentre.send("ACTION_SUBSCRIPTION_PURCHASED", bundle);
    }

    /**
     * The sku is optional. When it is null, the revoke event goes out without SUBSCRIPTION_ID.
     */
    public void handleSubscriptionRevoked(String sku) {
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        Bundle bundle = new Bundle();
        if (sku != null) {
            bundle.putString("SUBSCRIPTION_ID", sku);
        }
        eventCentre.send("ACTION_SUBSCRIPTION_REVOKED", bundle);
    }

    public Class getIssueManagerActivityClass() {
        return StoreActivity.class;
    }

    public Class getBookmarkActivityClass() {
        // The thumbnail flag picks between the two bookmark screens.
        if (Constants.ENABLE_BOOKMARK_THUMBNAIL) {
            return TabletBookmarkActivity.class;
        } else {
            return TabletBookmarkListActivity.class;
        }
    }

    public Class getSettingsActivityClass() {
        return AppStudioSettingsActivity.class;
    }

    public Class getPageViewActivityClass() {
        // Phones get the smartphone page view, and everything else gets the tablet
        // PageViewActivity.
        if (isSmartPhone()) {
            return SmartPhonePageViewActivity.class;
        }
        return PageViewActivity.class;
    }

    /**
     * Asynchronous. The acceleration check reports through a callback, which first launches the
     * page view with that answer and then passes the same boolean to each extra callback in order.
     * With no extra callbacks, only the launch happens.
     */
    public void startPageViewActivity(final Activity activity, final String issueIdentifier, final String pageIdentifier, final AccelerationCallback... callbacks) {
        PageProperties.shouldAccelerateIssue(activity.getApplicationContext(), getReadableDatabase(), issueIdentifier, new AccelerationCallback() {
            @Override
            public void notifyAcceleration(boolean shouldAccelerate) {
                startPageViewActivity(activity, issueIdentifier, pageIdentifier, shouldAccelerate);
                for (AccelerationCallback callback : callbacks) {
                    callback.notifyAcceleration(shouldAccelerate);
                }
            }
        });
    }

    /**
     * Launches with request code 100. REORDER_TO_FRONT brings an existing page view forward
     * instead of stacking a new one.
     */
    public void startPageViewActivity(Activity activity, String issueIdentifier, String pageIdentifier, boolean shouldAccelerate) {
        Log.d(TAG, "Starting page view with acceleration=" + shouldAccelerate);
        Intent i = new Intent(activity, getPageViewActivityClass());
        i.putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, issueIdentifier);
        i.putExtra(PageViewActivity.EXTRA_KEY_ACCELERATE, shouldAccelerate);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The page extra is added only when a page is given, so a null identifier opens the issue
        // at its default page.
        if (pageIdentifier != null) {
            i.putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, pageIdentifier);
        }
        activity.startActivityForResult(i, 100);

        // In single-issue apps the calling screen is finished, so back from the page view does not
        // return to it.
        if (Constants.SINGLE_ISSUE_APP) {
            activity.finish();
        }
    }

    public void startPageViewActivity(final Activity activity, final String issueIdentifier, final AccelerationCallback... callbacks) {
        startPageViewActivity(activity, issueIdentifier, null, callbacks);
    }

    public Class getNotificationLaunchActivityClass() {
        return SplashActivity.class;
    }

    /**
     * Releases the billing connection.
     */
    public void onTerminate() {
        unBindBillingService();
    }

    public void unBindBillingService() {
        if (billingManager != null) {
            // Cleaned up and nulled, so a later getBillingManager() call builds and initializes a
            // fresh manager.
            billingManager.cleanup();
            billingManager = null;
        }
    }

    /**
     * @return true if device has internet connection, else false
     */
    public boolean isConnected() {
        // Scans every network and stops at the first connected one. An empty array yields false.
        ConnectivityManager connectivity = (ConnectivityManager) getBaseContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        NetworkInfo[] netInfo = connectivity.getAllNetworkInfo();
        int index = 0;
        while (index < netInfo.length && !connected) {
            connected = netInfo[index].isConnected();
            index++;
        }
        return connected;
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    public SearchDatabaseHelper getSearchDatabaseHelper() {
        if (mSearchDatabaseHelper == null) {
            // Created lazily from the application and then reused.
            mSearchDatabaseHelper = SearchDatabaseHelper.createSearchDatabaseHelper(AppStudioCoreApplication.sInstance);
        }
        return mSearchDatabaseHelper;
    }


    /**
     * Runs from inside the base constructor, so an override in a subclass executes before that
     * subclass's own field initializers and constructor body.
     */
    public void onCreate() {
        // Init nothing by default
    }

    /**
     * Override if you want to provide your own subscription verification
     *
     * @return the subscription implementation, or null if none is enabled
     */
    public SubscriptionInterface getSubscriptionImplementation(Context context){
        // Standard subscription takes precedence when both flags are on. With neither flag set,
        // this returns null, and callers must handle that.
        if(Constants.ENABLE_STANDARD_SUBSCRIPTION){
            return new SelveVioSubscription(context);
        }else if(Constants.DOVETAIL_ENABLED){
            return new DovetailSubscription(context);
        }
        return null;
    }

    public Page[] getCurrentPageSet() {
        return currentPageSet;
    }

    /**
     * Copies the array so later changes to the caller's array do not alter the stored set. The
     * Page objects themselves are shared. Null clears the set.
     */
    public void setCurrentPageSet(Page[] pageSet) {
        if (pageSet != null) {
            currentPageSet = new Page[pageSet.length];
            System.arraycopy(pageSet, 0, currentPageSet, 0, pageSet.length);
        } else {
            currentPageSet = null;
        }
    }

    /**
     * Copies three raw script resources into the scripts folder through streamJavascript.
     */
    public void saveJavascript() {
        streamJavascript("poll_can_scroll.js", R.raw.poll_can_scroll);
        streamJavascript("play_video.js", R.raw.play_video);
        streamJavascript("page_stack_helper.js", R.raw.page_stack_helper);
    }

    /**
     * The target folder is the app files directory plus the js_folder string resource, created on
     * demand. The buffer is sized by available() and filled with a single read. Opening the output
     * stream creates or truncates the file before the read, and IO errors are logged and not
     * thrown.
     */
    public void streamJavascript(String fileName, int id) {
        String jsFileLocation = getAppStudioFilesDirectory(null) + File.separator;
        File file = new File(jsFileLocation + getString(R.string.js_folder));

        if (!file.exists()) {
            file.mkdirs();
        }
        File saveFile = new File(file + File.separator + fileName);

        try (InputStream in = getApplicationContext().getResources().openRawResource(id);
             FileOutputStream out = new FileOutputStream(saveFile)) {
            byte[] buff = new byte[in.available()];
            if (in.read(buff) != -1) {
                out.write(buff);
            }
        } catch (IOException e) {
            Log.e(TAG, "fail to write javascript " + e);
        }
    }

    public File getAppStudioFilesDirectory(String type) {
        // Prefers the app's external files directory for the given type and falls back to internal
        // storage when that returns null.
        File filesDir = getExternalFilesDir(type);
        if(filesDir == null) {
            filesDir = getFilesDir();
        }
        return filesDir;
    }

    public String getAssetFileName() {
        // Version code 42 in package com.bririlin.appstudio gives
        // "main.42.com.bririlin.appstudio".
        return "main." + Constants.APP_VERSION_CODE + "." + getAppContext().getPackageName();
    }

    public void handleSkuDetailsReceived(){
    }

    public int getSplashImageResourceId(PageOrientation orientation){
        int splashResourceId;
        // Device class and orientation pick one of four splash drawables. Any orientation other
        // than PORTRAIT gets the landscape image.
        if (getInstance().isSmartPhone()) {
            splashResourceId = (orientation == PageOrientation.PORTRAIT) ? R.drawable.phone_portrait_splash : R.drawable.phone_landscape_splash;
        } else {
            splashResourceId = (orientation == PageOrientation.PORTRAIT) ? R.drawable.tablet_portrait_splash : R.drawable.tablet_landscape_splash;
        }
        return splashResourceId;
    }

    public void setActivityOrientation(Activity a){
        if (isSmartPhone()) {
            setOrientation(a, Constants.PHONE_ORIENTATION);
        } else {
            setOrientation(a, Constants.TABLET_ORIENTATION);
        }
    }

    public void setOrientation(Activity a, String orientation){
        // Only "portrait" and "landscape" change anything, and both use the sensor variants so the
        // screen can flip 180 degrees. Any other value, such as "sensor", leaves the requested
        // orientation as it was.
        if (orientation.equals("portrait")) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientation.equals("landscape")) {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Hook for rewriting page HTML before use. The default returns it unchanged.
     */
    public String appSpecificPageMunge(File targetFile, String html) {
        return html;
    }

    /**
     * Marks the issue for auto download and requests its install if its state is 0
     * and auto download of the latest issue is enabled
     *
     * @param issue the issue to check, may be null
     */
    public void autoDownloadIssue(Issue issue) {
        // Null is ignored. The issue is refreshed from the writable database, and only state 0
        // with auto-download enabled is marked, saved and then sent as an install request. Saving
        // comes before the request so listeners see the flag. Any exception is logged and
        // swallowed.
        if(issue == null) {
            return;
        }
        try {
            SQLiteDatabase database = getWritableDatabase();
            issue.refreshIfLazy(database);

            if (issue.getIssueState() == 0 && Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE) {
                issue.setAutoDownload(true);
                issue.save(database);
                requestInstall(issue.getIdentifier());
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to refresh issue", e);
        }

    }

    /**
     * Returns a new receiver on each call, and initializeApplication() registers one per
     * successful run.
     */
    protected BroadcastReceiver getConfigUpdateReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if( ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED.equals(action)){
                    int code = intent.getIntExtra(EXTRA_KEY_INSTANCE_HASH, 0);
                    // Matching against this object's hashCode ignores config updates tagged for a
                    // different core object.
                    if(AppStudioCore.this.hashCode() == code) {
                        Issue latestIssue = Issue.getLatestIssue(getInstance().getWritableDatabase());
                        autoDownloadIssue(latestIssue);
                    }
                }
            }
        };
    }

    public int convertDipToPixels(int dp) {
        Resources r = getResources();
        // Scales by display density and truncates: 16 dp at density 2.0 gives 32 pixels, and 10 dp
        // at 1.5 gives 15.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Walks backwards from the page at startPosition + totalNumber - 1 and
     * returns the pages that match the requested type, in cursor order.
     *
     * @param tocPage true to keep only TOC pages, false to keep only non-TOC pages
     * @return List<Page>
     */
    public List<Page> filterIssuePages(Cursor issuePagesCursor, int startPosition, int totalNumber, boolean tocPage) {
        // Starts at the last row of the window and steps backwards: start 10 with total 5 visits
        // rows 14 down to 10. It stops early when a page's previous link is null, after
        // totalNumber rows, or when the cursor cannot move. Each page's first content type decides
        // whether it is kept. The cursor is closed only when the first move succeeds, and a failed
        // first move returns an empty list.
        SQLiteDatabase database = getReadableDatabase();
        List<Page> filteredIssuesList = new ArrayList<Page>();

        if (issuePagesCursor.moveToPosition(startPosition + (totalNumber - 1))) {
            try {
                Page page = new Page();
                page.populateFromCursor(database, issuePagesCursor);
                ContentType contentType = page.getFirstContent(database).getContentType();
                if (tocPage) {
                    if (contentType == ContentType.TOC)
                        filteredIssuesList.add(page);
                } else {
                    if (contentType != ContentType.TOC)
                        filteredIssuesList.add(page);
                }

                for (int i = 1; page.previous != null && i < totalNumber && issuePagesCursor.moveToPrevious(); i++) {
                    page = new Page();
                    page.populateFromCursor(database, issuePagesCursor);
                    contentType = page.getFirstContent(database).getContentType();
                    if (tocPage) {
                        if (contentType == ContentType.TOC)
                            filteredIssuesList.add(page);
                    } else {
                        if (contentType != ContentType.TOC)
                            filteredIssuesList.add(page);
                    }
                }
            } catch (DatabaseException dbe) {
                Log.e(TAG, "filterIssuePages" + dbe);
            } finally {
                if (!issuePagesCursor.isClosed()) {
                    issuePagesCursor.close();
                }
            }
        }
        // The walk collects pages from last to first, so reversing restores ascending cursor
        // order.
        Collections.reverse(filteredIssuesList);
        return filteredIssuesList;
    }

    /**
     * Built once per process as appName/model/release/WebView user agent. Creating the WebView
     * needs a thread with a Looper, in practice the UI thread, so initializeApplication() calling
     * this early decides which thread builds it. The value is logged on every call.
     */
    public String getUserAgent() {
        if (userAgent == null) {
            // Create a WebView and get its UserAgent.
            WebView webView = new WebView(AppStudioCoreApplication.sInstance);
            String webViewAgent = webView.getSettings().getUserAgentString();

            String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
            String deviceModel = Build.MODEL;
            String androidVersion = Build.VERSION.RELEASE;
            userAgent = appName + "/" + deviceModel + "/" + androidVersion + "/" + webViewAgent;
        }
        Log.i("User-Agent", userAgent);
        return userAgent;
    }

    public UserItemTitleProvider getUserItemTitleProvider(){
        if(mUserItemTitleProvider == null){
            mUserItemTitleProvider = new AppStudioUserItemTitleProvider();
        }
        return mUserItemTitleProvider;
    }

    /**
     * These accessors forward to the application object so that this class can be used where a
     * Context-like API is expected.
     */
    public Context getBaseContext() {
        return AppStudioCoreApplication.sInstance.getBaseContext();
    }

    public AssetManager getAssets() {
        return AppStudioCoreApplication.sInstance.getAssets();
    }

    public Resources getResources() {
        return AppStudioCoreApplication.sInstance.getResources();
    }

    public PackageManager getPackageManager() {
        return AppStudioCoreApplication.sInstance.getPackageManager();
    }

    public String getPackageName() {
        return AppStudioCoreApplication.sInstance.getPackageName();
    }

    public ContentResolver getContentResolver() {
        return AppStudioCoreApplication.sInstance.getContentResolver();
    }

    public Context getApplicationContext() {
        return AppStudioCoreApplication.sInstance.getApplicationContext();
    }

    public String getString(int id) {
        return AppStudioCoreApplication.sInstance.getString(id);
    }

    /**
     * @deprecated Use {@link SharedPreferencesHelper} to get access to {@link android.content.SharedPreferences}
     */
    @Deprecated
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Always throws, so preferences must go through SharedPreferencesHelper.
        throw new UnsupportedOperationException("Use SharedPreferencesHelper instead");
    }

    public File getFilesDir() {
        return AppStudioCoreApplication.sInstance.getFilesDir();
    }

    public File getExternalFilesDir(String mode) {
        return AppStudioCoreApplication.sInstance.getExternalFilesDir(mode);
    }

    public ApplicationInfo getApplicationInfo() {
        return AppStudioCoreApplication.sInstance.getApplicationInfo();
    }

    public void sendBroadcast(Intent intent) {
        AppStudioCoreApplication.sInstance.sendBroadcast(intent);
    }

    public Object getSystemService(String name) {
        return AppStudioCoreApplication.sInstance.getSystemService(name);
    }

    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        AppStudioCoreApplication.sInstance.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Hook for WebView request interception. Returning null lets the WebView load the URL
     * normally.
     */
    public WebResourceResponse interceptWebResourceRequest(String requestUrl) {
        return null;
    }

    public boolean enabledMultiPub(){
        return Constants.ENABLE_MULTI_PUB;
    }

    public boolean isAppStudioApp() {
        // True only when running under the base package name, not under a branded package.
        return "com.bririlin.appstudio".equals(AppStudioCoreApplication.sInstance.getPackageName());
    }

    public AccountManager getAccountManager(){
        if(mAccountManager == null) {
            mAccountManager = new SubscriptionAccount();
        }
        return mAccountManager;
    }

    public boolean showUserConsentView() {
        // Shows consent only when asking is enabled and at least one data-sharing feature is
        // active: crash reporting, analytics in a multi-issue app, or one of the three push
        // providers.
        return Constants.ASK_USER_CONSENT &&
            (
                Constants.ENABLE_CRASHLYTICS
                    || ((!Constants.SINGLE_ISSUE_APP) && AppStudioGATracker.isGAEnabled())
                    || Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_LOCALYTICS)
                    || Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_APPBOY)
                    || Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_URBAN_AIRSHIP)
            );
    }

    /**
     * Returns 0 when the package lookup fails for any reason.
     */
    public int getAppVersion() {
                int verCode = 0;
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    verCode = pInfo.versionCode;
                } catch (Throwable ex) {
                    Log.w(TAG, "Failed to get the app version");
                }

                return verCode;
    }

    public int getContentDisplayWidth() {
        // Reads the width of the default display, so this depends on appContext being set by
        // initializeApplication().
        WindowManager mgr = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        return displaySize.x;
    }

    public int clearMarketHistory() {
        SQLiteDatabase db = getReadableMarketDatabase();
        // Deletes only rows with a subscription start date and returns how many were removed.
        return db.delete("MarketHistory", "subscriptionStartDate IS NOT NULL", null);
    }

    public void refreshAppConfigOnUiThread() {
        Runnable configTask = new Runnable() {
            public void run() {
                getApplicationConfigManager().requestRefreshApplicationConfig();
            }
        };
        // Posts to a Handler bound to the calling thread, so the refresh runs later on that
        // thread's Looper, not inline. The caller's thread must have a Looper.
        new Handler().post(configTask);
    }
}
