package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Page;

/**
 * Page views for tablets. With page margins enabled (landscape pages not authored for Android
 * widths), a fixed-width page is centred at its authored width with side margins instead of
 * being stretched over the whole screen.
 */
public class TabletViewPageFactory extends PhoneViewPageFactory {

    private boolean mPageMarginEnabled;

    public TabletViewPageFactory(AppStudioViewPager pager, PageOrientation orientation, boolean pageMarginEnabled) {
        super(pager, orientation);
        mPageMarginEnabled = pageMarginEnabled;
    }

    @Override
    protected ViewGroup createPageView(Context context, AppStudioWebView webView, String identifier, boolean responsive) {
        if (!mPageMarginEnabled || responsive) {
            return webView;
        }
        Page page = Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), identifier);
        int contentWidth = page != null && page.getWidth() != null ? Math.round(page.getWidth() * mDensity) : 0;
        return new MarginPageView(context, webView, contentWidth);
    }

    /**
     * Holds the web view centred at no more than contentWidth pixels (0 = full width).
     */
    static class MarginPageView extends FrameLayout implements AppStudioWebViewPage {
        private AppStudioWebView mWebView;
        private int mContentWidth;

        MarginPageView(Context context, AppStudioWebView webView, int contentWidth) {
            super(context);
            mWebView = webView;
            mContentWidth = contentWidth;
            addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int available = MeasureSpec.getSize(widthMeasureSpec);
            int side = mContentWidth > 0 && mContentWidth < available ? (available - mContentWidth) / 2 : 0;
            if (getPaddingLeft() != side) {
                setPadding(side, 0, side, 0);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public AppStudioWebView getWebView() {
            return mWebView;
        }
    }
}
