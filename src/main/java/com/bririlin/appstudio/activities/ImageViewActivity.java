/*
 * Shows one image in a full-screen ImageView and scales the view itself between 1x and 4x as the
 * user pinches. showImage is package-visible and is also used by the slide show for each gallery
 * page.
 */
package com.bririlin.appstudio.activities;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One image full screen, pinch to zoom. Extra IMAGE_PATH_KEY: an absolute file path or an
 * http(s) URL.
 */
public class ImageViewActivity extends AppStudioActivity {
    public static final String EXTRA_KEY_IMAGE_PATH = "com.bririlin.appstudio.activities.ImageViewActivity.IMAGE_PATH_KEY";

    /**
     * Current zoom factor, carried from one pinch gesture to the next and kept between 1 and 4.
     */
    private float mScale = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(image);
        showImage(image, getIntent().getStringExtra(EXTRA_KEY_IMAGE_PATH));

        final ScaleGestureDetector detector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The gesture's incremental factor is multiplied into the running scale and
                // clamped. For example, 3.5 times 1.5 gives 5.25, which is held at 4, while 1
                // times 0.8 stays at 1, so the image never shrinks below its fitted size.
                mScale = Math.max(1f, Math.min(mScale * d.getScaleFactor(), 4f));
                image.setScaleX(mScale);
                image.setScaleY(mScale);
                return true;
            }
        });
        image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    /** URLs load through Universal Image Loader, file paths are decoded directly. */
    static void showImage(ImageView image, String path) {
        // A missing extra leaves the view empty.
        if (path == null) {
            return;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            ImageLoader.getInstance().displayImage(path, image);
        } else {
            // Any string that is not an http(s) URL is treated as a local file path. decodeFile
            // returns null for a file it cannot read, which leaves the view without an image.
            image.setImageBitmap(BitmapFactory.decodeFile(path));
        }
    }
}
