package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;

/**
 * Creates the page views of the reader pager: one full-size web view per page.
 */
public class PhoneViewPageFactory {

    protected AppStudioViewPager mPager;
    protected float mDensity = 1f;

    public PhoneViewPageFactory(AppStudioViewPager pager, PageOrientation orientation) {
        mPager = pager;
    }

    public void initializeFactory(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void configureViewPager() {
        mPager.setPageMargin(0);
    }

    /**
     * Creates the web view of one page and adds it to the pager, tagged with the page identifier so
     * the adapter can find it. The page is not loaded here: the adapter loads it once the web view
     * has reported its pixel ratio.
     */
    public AppStudioWebViewPage instantiateWebViewPage(Context context, ViewGroup container, String identifier,
            AppStudioViewPager pager, int position, int pageCount, boolean responsive) {
        AppStudioWebView webView = new AppStudioWebView(context);
        WebSettings settings = webView.getSettings();
        // The JavaScript bridge and the injected <script src> files need scripts and file access.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        if (AppStudioCore.getInstance().isSmartPhone()) {
            // Pages get user-scalable=yes on phones (AppStudioWebView), so pinch zoom must be on.
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
        webView.setDelegate(pager);
        ViewGroup pageView = createPageView(context, webView, identifier, responsive);
        pageView.setTag(identifier);
        container.addView(pageView);
        return (AppStudioWebViewPage) pageView;
    }

    /**
     * The view added to the pager for a page; it must implement AppStudioWebViewPage. Phones use
     * the web view itself, filling the page.
     */
    protected ViewGroup createPageView(Context context, AppStudioWebView webView, String identifier, boolean responsive) {
        return webView;
    }

    public float getPageWidth(int position, int pageCount) {
        return 1.0f;
    }
}
