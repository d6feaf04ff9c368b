package com.bririlin.appstudio.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QASUtility {

    private static final String TAG = QASUtility.class.getSimpleName();

    /**
     * Picks the issue variant closest to the device's portrait size in dp: the smallest sum of the
     * width and height differences.
     *
     * @param variants     variants keyed "width_height"
     * @param widthHeights each variant width with its heights
     * @return the key of the closest variant, or null when there is none
     */
    public static String getClosestVariantObject(Map<String, JSONObject> variants,
            HashMap<Integer, ArrayList<Integer>> widthHeights, Integer deviceWidth, Integer deviceHeight) {
        int width = deviceWidth == null ? 0 : deviceWidth;
        int height = deviceHeight == null ? 0 : deviceHeight;
        String closest = null;
        long closestDistance = Long.MAX_VALUE;
        for (Map.Entry<Integer, ArrayList<Integer>> entry : widthHeights.entrySet()) {
            for (Integer variantHeight : entry.getValue()) {
                String key = entry.getKey() + "_" + variantHeight;
                long distance = (long) Math.abs(entry.getKey() - width) + Math.abs(variantHeight - height);
                if (variants.containsKey(key) && distance < closestDistance) {
                    closest = key;
                    closestDistance = distance;
                }
            }
        }
        return closest;
    }

    /**
     * The orientation the pager is shown in, unless the issue supports only one orientation.
     */
    public static PageOrientation getPageSupportedOrientation(View pager, Issue issue) {
        if (issue != null) {
            PageOrientation only = PageOrientation.orientationForCode(issue.getSupportedOrientation());
            if (only != null) {
                return only;
            }
        }
        return PageOrientation.getPageOrientation(pager);
    }

    /**
     * Opens http(s) links in the in-app WebViewActivity, other links in the app that handles them.
     */
    public static void showLink(Context context, String url) {
        if (url == null) {
            return;
        }
        Intent intent;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            intent = new Intent(context, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_KEY_URL, url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to open " + url, e);
        }
    }
}
