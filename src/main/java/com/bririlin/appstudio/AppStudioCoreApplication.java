/*
 * Application base that stores itself in a static field when constructed. On creation it reads the
 * device type, publishes the application context to AppStudioCore, registers activity lifecycle
 * callbacks and configures the shared image loader. The core object is built lazily through an
 * overridable factory, so subclasses choose its type, and onTerminate forwards to it only if it
 * was ever created. Screen size is stored only when initialiseScreenDimensions is called.
 */
package com.bririlin.appstudio;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.bririlin.appstudio.util.AppStudioLifeCycle;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.VariableConstants;

/**
 * Application Class.
 */
public class AppStudioCoreApplication extends MultiDexApplication {

    private static final String TAG = AppStudioCoreApplication.class.getSimpleName();
    protected AppStudioCore mAppStudioCore;
    /**
     * Set in the constructor, so it is available before onCreate runs.
     */
    public static AppStudioCoreApplication sInstance;
    protected boolean isSmartPhone = true;
    public int mWidth;
    public int mHeight;
    private Activity mCurrentActivity = null;

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public AppStudioCoreApplication() {
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        determineDeviceType(); // always first call.
        AppStudioCore.appContext = getApplicationContext();
        initializeLifeCycle();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(AppStudioCore.appContext);
        // Normal priority 5 minus 2 gives image loading threads priority 3, below the main thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
        // The memory cache is capped at a quarter of the available application memory.
        config.memoryCacheSizePercentage(25);
        // LIFO makes the most recently requested images load first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        ImageLoader.getInstance().init(config.build());
    }

    public void initializeLifeCycle() {

        registerActivityLifecycleCallbacks(new AppStudioLifeCycle());

    }

    /**
     * Not synchronized; concurrent first calls could each create an instance.
     */
    public final AppStudioCore getAppStudioCoreInstance() {
        if (mAppStudioCore == null) {
            mAppStudioCore = createAppStudioCoreInstance();
        }
        return mAppStudioCore;
    }

    protected AppStudioCore createAppStudioCoreInstance() {
        return new AppStudioCore();
    }

    /**
     * Returns a new set of variable constants.
     */
    public VariableConstants getVariableConstants() {
        return new VariableConstants();
    }

    public void initialiseScreenDimensions() {
        // Zero until this is called; the values come from the default display's metrics.
        WindowManager wm = (WindowManager) sInstance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
    }

    private void determineDeviceType() {
        // parseBoolean gives true only for the text true, ignoring case; any other resource value
        // makes the device count as a tablet.
        isSmartPhone = Boolean.parseBoolean(this.getString(com.bririlin.appstudio.core.R.string.is_phone));
        Log.d(TAG, "IS SMARTPHONE ? " + isSmartPhone);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    public void onTerminate() {
        // Null when getAppStudioCoreInstance was never called.
        if (mAppStudioCore != null) {
            mAppStudioCore.onTerminate();
        }
        super.onTerminate();
    }
}
