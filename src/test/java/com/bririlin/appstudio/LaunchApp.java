package com.bririlin.appstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bririlin.appstudio.activities.AppStudioSplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the launcher activity AppStudioSplashActivity as the launcher would start it, inside
 * Robolectric, with the stub server running. It follows every screen that a screen starts, tapping as a user
 * would "Skip to store" on the first launch's welcome page, then a free issue's "Download" and "Read"; it prints
 * what each
 * shows and saves it as target/app/&lt;n&gt;-&lt;Activity&gt;.png. Not a test: its name keeps it out of `mvn test`.
 *   mvn -B test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AppTestSupport.startStubServer();
        AppTestSupport.resetApp();
        Activity screen = Robolectric.buildActivity(AppStudioSplashActivity.class).setup().get();
        for (int n = 1; screen != null && n <= 5; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AppTestSupport.idle();
            show(screen, n);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null && tap(screen, "Skip to store")) {
                next = shadowOf(screen).getNextStartedActivity();
            }
            if (next == null && tap(screen, "Download")) {
                AppTestSupport.completeDownloads(); // the host's part of the DownloadManager download
                if (tap(screen, "Read")) {
                    next = shadowOf(screen).getNextStartedActivity();
                }
            }
            screen = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
        }
    }

    /** Taps the first view that shows this text, as a user would; false when there is none. */
    static boolean tap(Activity screen, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
                System.out.println("(tap \"" + text + "\")");
                v.performClick();
                AppTestSupport.idle();
                return true;
            }
        }
        return false;
    }

    static void show(Activity screen, int n) throws Exception {
        View root = screen.getWindow().getDecorView();
        System.out.println("=== " + n + ": " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\" ===");
        dump(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app/" + n + "-" + screen.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
