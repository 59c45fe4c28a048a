/*
 * Gives the system back press to the WebView's history first, and finishes the activity only when
 * there is no earlier page to return to.
 */
package com.ralbedex.app;

import androidx.activity.OnBackPressedCallback;

/** Back goes back in the WebView's history; with none left, the activity finishes. */
public final class WebViewBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public WebViewBackCallback(MainActivity activity) {
        // true: enabled from creation, so it takes every back press while registered.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.webView != null && activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}
