/*
 * Builds a horizontal strip of page thumbnails, one per page, and highlights one of them. setPages
 * rebuilds the strip inside the single LinearLayout child and resets the selection, so
 * setSelection must be called after it to take effect. setSelection dims the previous thumbnail,
 * brightens the new one and scrolls it toward the centre. A tap on a thumbnail reports its index
 * to the listener as both position and id.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Horizontal strip of page thumbnails. The selected page is shown opaque, the others dimmed.
 */
public class PageViewScrubber extends HorizontalScrollView {

    public interface OnItemClickListener {
        public void onItemClick(PageViewScrubber parent, View view, int position, long id);
    }

    private static final String TAG = "PageViewScrubber";

    /**
     * HorizontalScrollView holds a single direct child, so every thumbnail goes into this strip
     * rather than into the scroll view itself.
     */
    private LinearLayout mStrip;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Index of the highlighted thumbnail, or -1 when none. It can also hold an out-of-range index
     * passed to setSelection, which highlights nothing.
     */
    private int mSelection = -1;

    public PageViewScrubber(Context context) {
        this(context, null);
    }

    public PageViewScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Replaces the thumbnails by those of the pages (null = none), loaded in the background. */
    public void setPages(Page[] pages) {
        mStrip.removeAllViews();
        mSelection = -1;
        if (pages == null) {
            return;
        }
        Context context = getContext();
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        int width = getResources().getDimensionPixelSize(R.dimen.scrubber_filmstrip_width);
        // The margin on each side is a twentieth of the thumbnail width; for example, 200 px gives
        // 10 px.
        int margin = width / 20;
        for (int i = 0; i < pages.length; i++) {
            final int position = i;
            ImageView thumbnail = new ImageView(context);
            thumbnail.setAdjustViewBounds(true);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Every thumbnail starts dimmed; setSelection raises one of them to full opacity.
            thumbnail.setAlpha(0.5f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            mStrip.addView(thumbnail, params);
            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(PageViewScrubber.this, v, position, position);
                    }
                }
            });
            try {
                // A page without a thumbnail URL keeps an empty but clickable view. Any exception
                // is logged and the loop carries on with the next page.
                if (pages[i].getThumbnailImageUrl() != null) {
                    ImageLoader.getInstance().displayImage("file://" + pages[i].getThumbnailPath(context, db), thumbnail);
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to load the thumbnail of page " + pages[i].getIdentifier(), e);
            }
        }
    }

    /** Highlights the thumbnail at position and scrolls it to the middle of the strip. */
    public void setSelection(int position) {
        if (mSelection >= 0 && mSelection < mStrip.getChildCount()) {
            mStrip.getChildAt(mSelection).setAlpha(0.5f);
        }
        mSelection = position;
        if (position < 0 || position >= mStrip.getChildCount()) {
            return;
        }
        final View selected = mStrip.getChildAt(position);
        selected.setAlpha(1.0f);
        // Posted so the strip has been laid out when the thumbnail's position is read.
        post(new Runnable() {
            @Override
            public void run() {
                // Centres the thumbnail. With a 1000 px wide scroller and a 200 px thumbnail at
                // left 600, it scrolls to 600 - 400 = 200.
                smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
}
