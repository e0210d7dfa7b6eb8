/*
 * Shows the privacy policy page inside the activity in a WebView loaded from a fixed address.
 */
package com.prinedex.intelligentdoorlock.module.login.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.base.BaseActivity;

/**
 *Describe:隐私政策
 */
public class H5Activity extends BaseActivity {

    private static final String PRIVACY_POLICY_URL = "https://iot.doorlock-service.example/privacy.html";

    private WebView webView;

    @Override
    protected int getResourcesId() {
        return R.layout.activity_h5;
    }

    @Override
    protected void init(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        webView = findViewById(R.id.webview);
        // A plain WebViewClient keeps link clicks and redirects inside this WebView instead of
        // handing them to an external browser; it must be set before loadUrl.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(PRIVACY_POLICY_URL);
    }
}
