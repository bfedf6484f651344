/*
 * Shows the site in one WebView filling the activity, loading the URL passed in the extra.
 */
package com.dradaria.com;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The whole app as the site: one full-screen WebView that keeps its links inside. */
public class WebModeActivity extends DradaRiaBaseActivity {
    private static final String EXTRA_URL = "dradaria.web_mode.url";
    private WebView web;

    static Intent intent(Context context, String url) {
        return new Intent(context, WebModeActivity.class).putExtra(EXTRA_URL, url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.nx_background));
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes link navigations load inside this view rather than opening
        // another app.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the screen only when there is none.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
