package com.bririlin.appstudio.view;

/**
 * A page view of the reader pager. The view carries the page identifier as its tag and holds the
 * web view that shows the page.
 */
public interface AppStudioWebViewPage {
    public AppStudioWebView getWebView();
}
