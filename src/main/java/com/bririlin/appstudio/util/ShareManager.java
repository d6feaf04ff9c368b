/*
 * Starts sharing of reader content in two ways: an email with a JPEG screenshot of the current
 * page, or plain text with the content's social comment. The screenshot is written to the app's
 * internal files directory and handed over through a FileProvider URI with a read grant. Both
 * paths go through start, which uses a distinct request code for each and shows a toast instead of
 * failing when no app can handle the intent.
 */
package com.bririlin.appstudio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.view.AppStudioViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares the reader's current page; the results come back to the reader's onActivityResult
 * (request codes 5 and 7).
 */
public class ShareManager {

    private static final String TAG = ShareManager.class.getSimpleName();

    private static final int SHARE_BY_EMAIL = 5;
    private static final int SHARE_BY_INTENT = 7;

    /**
     * One fixed name, so each email share overwrites the previous screenshot.
     */
    private static final String SCREENSHOT_FILE = "shared_page.jpg";

    /**
     * Emails a screenshot of the current page, attached through the app's FileProvider.
     */
    public static void shareContentByGmail(Activity activity, Issue issue, AppStudioViewPager pager) {
        Bitmap screenshot = new PageEmailShare(activity, issue).takeScreenShot(pager);
        File file = new File(activity.getFilesDir(), SCREENSHOT_FILE);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                screenshot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to save the page screenshot", e);
            Toast.makeText(activity, R.string.util_share_failed, Toast.LENGTH_SHORT).show();
            // No email is sent without its attachment.
            return;
        }
        // The authority is the package name plus .provider, and must match the app's FileProvider
        // declaration for the URI to resolve.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type narrows the chooser to email apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, issue == null ? null : issue.getTitle());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent, SHARE_BY_EMAIL);
    }

    /**
     * Shares the content's social comment as text.
     */
    public static void shareContentByShareIntent(Activity activity, Issue issue, Content content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, issue == null ? null : issue.getTitle());
        // content must not be null.
        intent.putExtra(Intent.EXTRA_TEXT, content.getSocialComment());
        start(activity, intent, SHARE_BY_INTENT);
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        try {
            // The chosen app's result comes back to the activity with this request code.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to share with", e);
            Toast.makeText(activity, R.string.util_share_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
