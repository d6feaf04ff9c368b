package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import org.json.JSONObject;

import java.io.File;

/**
 * Image widget of a page, placed over the page web view. Also used as the poster of a video
 * widget.
 * <p>
 * Page widgets are the JSON array between MAGIQ_WIDGETS_START and MAGIQ_WIDGETS_END in the page
 * HTML (AppStudioWebView). Keys read by the widget views:
 * <ul>
 * <li>every type: "x", "y", "width", "height" - placement in CSS pixels of the page (multiplied
 * by the display density; a missing width or height means wrap content);</li>
 * <li>"image-widget": "src" - image file path, relative to the page folder (or absolute);</li>
 * <li>"video": "src" - video path relative to the page folder, absolute, or an http(s) URL;
 * "poster" - optional image path shown until playback starts (tap to play); "autoplay" - boolean,
 * play whenever the page becomes current;</li>
 * <li>"image360": "images" - array of frame image paths in rotation order; dragging sideways
 * turns through them.</li>
 * </ul>
 */
public class WidgetImageView extends ImageView {

    public WidgetImageView(Context context, JSONObject widget, String pageDir) {
        this(context, widget, pageDir, "src");
    }

    /**
     * @param srcKey key of the image path in the widget JSON ("src", or "poster" for a video)
     */
    WidgetImageView(Context context, JSONObject widget, String pageDir, String srcKey) {
        super(context);
        setLayoutParams(layoutParams(context, widget));
        setScaleType(ScaleType.FIT_CENTER);
        String src = widget.optString(srcKey, null);
        if (src != null) {
            setImageBitmap(BitmapFactory.decodeFile(resolvePath(pageDir, src)));
        }
    }

    /** Widget placement inside the page web view, from the widget's CSS pixel box. */
    static AbsoluteLayout.LayoutParams layoutParams(Context context, JSONObject widget) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = widget.optInt("width", 0);
        int height = widget.optInt("height", 0);
        return new AbsoluteLayout.LayoutParams(
                width > 0 ? Math.round(width * density) : AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                height > 0 ? Math.round(height * density) : AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                Math.round(widget.optInt("x", 0) * density), Math.round(widget.optInt("y", 0) * density));
    }

    /** A path relative to the page folder, made absolute; absolute paths and URLs are kept. */
    static String resolvePath(String pageDir, String src) {
        if (src.startsWith("file://")) {
            src = src.substring("file://".length());
        }
        if (src.startsWith("/") || src.startsWith("http://") || src.startsWith("https://")) {
            return src;
        }
        return pageDir + File.separator + src;
    }
}
