package com.bririlin.appstudio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bririlin.appstudio.db.Issue;

/**
 * Screenshot of a page of an issue, for sharing.
 */
public class PageEmailShare {

    /**
     * Drawing the screenshot needs neither the context nor the issue.
     */
    public PageEmailShare(Context context, Issue issue) {
    }

    /**
     * Draws the visible part of the view (scrolled pagers included) into a new bitmap.
     */
    public Bitmap takeScreenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bitmap;
    }
}
