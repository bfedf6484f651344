/*
 * Shows a small floating box at the bottom-right of an activity's content view that reloads the
 * active mini player session's page in a WebView, seeks the page's first video element to the
 * saved position and plays it, then reads the video's time back into MiniPlayerManager every two
 * seconds. attach builds the box only when a session is active and no box is already present.
 * Closing, tapping or calling detach stops the polling, removes the box and destroys its WebView.
 * The polling task is one static Runnable on a main-thread Handler, so only one sync loop runs at
 * a time, shared by all overlays.
 */
package com.dradaria.com;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Overlay flutuante com um WebView pequeno que retoma a reprodução da sessão
 * ativa do mini player.
 */
final class MiniPlayerOverlay {

    /**
     * Tag that lets attach and detach find the overlay through findViewWithTag, which compares
     * tags with equals, so the boxed Integer matches.
     */
    private static final int TAG_ID = 0x0C1E7701;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Holds the single pending sync task; startSync replaces it and stopSync cancels it.
     */
    private static Runnable syncRunnable;

    private MiniPlayerOverlay() {}

    static void attach(AppCompatActivity activity) {
        if (activity == null || !MiniPlayerManager.hasActive()) {
            return;
        }

        ViewGroup root = activity.findViewById(android.R.id.content);
        // Keeps attach idempotent: a second call on the same activity finds the tagged overlay and
        // adds nothing.
        if (root == null || root.findViewWithTag(TAG_ID) != null) {
            return;
        }

        MiniPlayerManager.Session session = MiniPlayerManager.current();
        if (session == null) {
            return;
        }

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setTag(TAG_ID);
        overlay.setBackgroundColor(0xFF111111);
        overlay.setClipToPadding(false);
        overlay.setClipChildren(false);
        overlay.setElevation(dp(activity, 12));

        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                dp(activity, 180), dp(activity, 104)
        );
        overlayParams.gravity = Gravity.BOTTOM | Gravity.END;
        // The 82 dp bottom margin lifts the 180 by 104 dp box higher than the 12 dp margins on the
        // other sides.
        overlayParams.setMargins(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 82));
        root.addView(overlay, overlayParams);

        final WebView miniWeb = new WebView(activity);
        configureWebView(miniWeb);
        overlay.addView(miniWeb, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The web view would take every touch, so its touches go to the overlay and a tap expands.
        miniWeb.setOnTouchListener((v, event) -> overlay.onTouchEvent(event));

        ImageButton close = new ImageButton(activity);
        close.setImageResource(R.drawable.nx_ic_close);
        close.setBackgroundColor(0x99000000);
        close.setColorFilter(Color.WHITE);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(activity, 28), dp(activity, 28), Gravity.TOP | Gravity.END
        );
        closeParams.setMargins(0, dp(activity, 6), dp(activity, 6), 0);
        overlay.addView(close, closeParams);

        // Close ends the session, while a tap keeps it and hands off to expand. Polling is stopped
        // before destroy so no queued tick runs script on a destroyed WebView.
        close.setOnClickListener(v -> {
            stopSync();
            MiniPlayerManager.clear();
            root.removeView(overlay);
            miniWeb.stopLoading();
            miniWeb.loadUrl("about:blank");
            miniWeb.destroy();
        });

        overlay.setOnClickListener(v -> {
            stopSync();
            root.removeView(overlay);
            miniWeb.stopLoading();
            miniWeb.loadUrl("about:blank");
            miniWeb.destroy();
            MiniPlayerManager.expand(activity);
        });

        miniWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks every navigation the page starts, so the box stays on the
                // session page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each finished load seeks again and restarts polling; startSync cancels any
                // earlier loop first, so loops never pile up.
                injectSeekAndPlay(view, session.positionMs);
                startSync(view);
            }
        });
        miniWeb.setWebChromeClient(new WebChromeClient());
        miniWeb.loadUrl(session.pageUrl);
    }

    static void detach(AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        View existing = root.findViewWithTag(TAG_ID);
        if (existing != null) {
            stopSync();
            root.removeView(existing);
            // The next attach builds a new overlay, so this one's web view is stopped for good.
            WebView miniWeb = (WebView) ((ViewGroup) existing).getChildAt(0);
            miniWeb.stopLoading();
            miniWeb.loadUrl("about:blank");
            miniWeb.destroy();
        }
    }

    /**
     * The first tick runs 2 s after the call, and each tick reposts itself. Once no session is
     * active, a tick returns without reposting, which ends the loop.
     */
    public static void startSync(WebView webView) {
        stopSync();
        syncRunnable = new Runnable() {
            @Override
            public void run() {
                if (!MiniPlayerManager.hasActive()) return;
                webView.evaluateJavascript(
                    "(function(){var v=document.querySelector('video'); return v ? String(v.currentTime || 0) : '0';})();",
                    value -> {
                        try {
                            // evaluateJavascript hands back a JSON-encoded result, so the string
                            // arrives quoted. Stripping the quotes turns "12.5" into 12.5, stored
                            // as 12500 ms. A parse failure is swallowed and the stored position
                            // stays unchanged.
                            String clean = value == null ? "0" : value.replace("\"", "").trim();
                            double sec = Double.parseDouble(clean);
                            MiniPlayerManager.updatePosition((long) (sec * 1000D));
                        } catch (Throwable ignored) {}
                    }
                );
                HANDLER.postDelayed(this, 2000L);
            }
        };
        HANDLER.postDelayed(syncRunnable, 2000L);
    }

    private static void stopSync() {
        if (syncRunnable != null) {
            HANDLER.removeCallbacks(syncRunnable);
            syncRunnable = null;
        }
    }

    /**
     * Negative positions are clamped to 0, so 90500 ms becomes target=90.5. The script retries
     * every 250 ms until a video element exists, sets its currentTime, then calls play and
     * swallows a rejected play promise. The call is posted to the view's queue.
     */
    public static void injectSeekAndPlay(WebView webView, long positionMs) {
        webView.post(() -> webView.evaluateJavascript(
                "(function(){" +
                    "var target=" + (Math.max(positionMs, 0L) / 1000D) + ";" +
                    "function seek(){var v=document.querySelector('video');if(!v){setTimeout(seek,250);return;}try{v.currentTime=target;}catch(e){}var p=v.play(); if(p&&p.catch){p.catch(function(){});}}" +
                    "seek();" +
                "})();",
                null
        ));
    }

    /**
     * JavaScript and DOM storage let the page's player run. Turning off the user-gesture
     * requirement lets the scripted play call start media without a tap.
     */
    private static void configureWebView(WebView webView) {
        webView.setBackgroundColor(Color.BLACK);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setKeepScreenOn(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    /**
     * Converts dp to pixels for the display density, so 180 dp is 360 px at density 2.0. The cast
     * truncates any fraction.
     */
    private static int dp(AppCompatActivity activity, int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                activity.getResources().getDisplayMetrics()
        );
    }
}
