package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Page;

/**
 * The reader's start drawer panel. It holds the page thumbnail strip (a PageViewScrubber added at
 * the top) and, in the left-navigation layout, the drawer menus.
 */
public class Scrubber extends LinearLayout {

    private PageViewScrubber mGallery;
    private Page[] mPages;

    public Scrubber(Context context) {
        this(context, null);
    }

    public Scrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGallery = new PageViewScrubber(getContext());
        addView(mGallery, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rebuilds the thumbnails for the pages the reader shows now. */
    public void initialize() {
        mPages = AppStudioCore.getInstance().getCurrentPageSet();
        mGallery.setPages(mPages);
    }

    /** Highlights the page (matched by identifier) in the strip. */
    public void setPage(Page page) {
        int position = -1;
        for (int i = 0; page != null && mPages != null && i < mPages.length && position == -1; i++) {
            if (mPages[i].getIdentifier().equals(page.getIdentifier())) {
                position = i;
            }
        }
        mGallery.setSelection(position);
    }

    public Page getPageAtPosition(int position) {
        return mPages != null && position >= 0 && position < mPages.length ? mPages[position] : null;
    }

    public void setGalleryOnItemClickListener(PageViewScrubber.OnItemClickListener listener) {
        mGallery.setOnItemClickListener(listener);
    }
}
