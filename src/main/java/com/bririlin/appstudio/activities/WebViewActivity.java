package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page (extra url: http(s) or file: URL) in a WebView with JavaScript on; links stay in it.
 */
public class WebViewActivity extends AppStudioActivity {
    public static final String EXTRA_KEY_URL = "com.bririlin.appstudio.activities.WebViewActivity.url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // file: URLs of local .html resources
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_KEY_URL));
    }
}
