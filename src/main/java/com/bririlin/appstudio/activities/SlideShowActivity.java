/*
 * Turns the gallery JSON extra into a list of image paths once, in onCreate, and pages through
 * them in a ViewPager with one full-screen ImageView per position. Each page is created when the
 * pager asks for it and removed when the pager drops it. Loading goes through
 * ImageViewActivity.showImage, so URLs and local files follow the same rules as in the
 * single-image viewer.
 */
package com.bririlin.appstudio.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bririlin.appstudio.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Swipeable full-screen images of a page gallery. Extras: "slide_show_activity_gallery_json" and
 * "slide_show_activity_image_prefix" (the page folder, may be absent).
 * Gallery JSON sent by the page: {"images":["a.jpg","img/b.png","https://…/c.jpg"]} — relative
 * paths are resolved against the prefix.
 */
public class SlideShowActivity extends AppStudioActivity {
    private static final String TAG = "SlideShowActivity";
    public static final String EXTRA_KEY_IMAGE_PREFIX = "slide_show_activity_image_prefix";
    public static final String EXTRA_KEY_GALLERY_JSON = "slide_show_activity_gallery_json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> images = parseGallery(getIntent().getStringExtra(EXTRA_KEY_GALLERY_JSON),
                getIntent().getStringExtra(EXTRA_KEY_IMAGE_PREFIX));
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        // The adapter uses the ImageView itself as the page key. That is why isViewFromObject is
        // an identity check and destroyItem can remove the object directly.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(SlideShowActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageViewActivity.showImage(image, images.get(position));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }

    /**
     * Builds the list in array order. Malformed JSON, a missing images array, or an entry
     * getString cannot read ends parsing with a logged warning. Entries read before the failure
     * are kept, possibly none, and an empty list leaves the pager with no pages.
     */
    static List<String> parseGallery(String json, String prefix) {
        List<String> images = new ArrayList<String>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("images");
            for (int i = 0; i < array.length(); i++) {
                String path = array.getString(i);
                // Full URLs and rooted paths are kept as given, as is every path when there is no
                // prefix. For example, with prefix /issues/p3, img/b.png becomes
                // /issues/p3/img/b.png, while /sdcard/x.jpg is unchanged.
                boolean absolute = path.startsWith("http://") || path.startsWith("https://") || path.startsWith("/");
                images.add(absolute || prefix == null ? path : new File(prefix, path).getPath());
            }
        } catch (JSONException e) {
            Log.w(TAG, "Invalid gallery JSON: " + json, e);
        }
        return images;
    }
}
