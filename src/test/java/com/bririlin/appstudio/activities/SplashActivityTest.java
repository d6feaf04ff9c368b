/*
 * Builds the launcher splash on a reset app with the first launch already marked done, then checks
 * the splash image, the three JavaScript helpers written under the files directory, and that the
 * issue manager activity starts only after a two-second wait, with the splash finishing.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.bririlin.appstudio.AppStudio;
import com.bririlin.appstudio.AppTestSupport;
import com.bririlin.appstudio.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
    }

    @Test
    public void launcherInitializesShowsTheSplashAndOpensTheStoreAfterTheTimeOut() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously, so it is in place before the splash is built.
        context.getSharedPreferences("SplashActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("FIRST_LAUNCH_DONE", true).commit();

        AppStudioSplashActivity splash = Robolectric.buildActivity(AppStudioSplashActivity.class).setup().get();

        ImageView image = splash.findViewById(R.id.splash_image);
        // Under the default configuration the splash shows the phone portrait image.
        assertEquals(R.drawable.phone_portrait_splash, shadowOf(image.getDrawable()).getCreatedFromResId());
        File js = new File(AppStudio.getInstance().getAppStudioFilesDirectory(null), "js");
        for (String name : new String[] {"poll_can_scroll.js", "play_video.js", "page_stack_helper.js"}) {
            // Each helper must exist with content, because the length of a missing file is zero.
            assertTrue(name, new File(js, name).length() > 0);
        }
        // Nothing starts straight after setup; the next activity waits for the timeout.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // Two seconds of looper time cover the splash timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The expected class comes from the app's own setting rather than being fixed in the test.
        assertEquals(AppStudio.getAppStudioInstance().getIssueManagerActivityClass().getName(),
                next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
