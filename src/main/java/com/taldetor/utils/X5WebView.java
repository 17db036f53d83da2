/*
 * Turns on DOM storage, database storage, file access, the wide viewport with overview fit and
 * default caching, after the bridge constructor has already enabled JavaScript and installed the
 * bridge.
 */
package com.taldetor.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.taldetor.webviewjsbridgex5.WVJBWebView;
import com.tencent.smtt.sdk.WebSettings;

public class X5WebView extends WVJBWebView {

    public X5WebView(Context context) {
        super(context);
        initSettings();
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
