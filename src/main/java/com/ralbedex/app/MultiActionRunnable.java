/*
 * Packs four deferred tasks into one Runnable, with the payload cast according to kind. The tasks
 * are removing the splash screen after its fade, reloading the page once the network is back, and
 * destroying a WebView. Any other kind reports a timed-out single-fix request as a null location
 * to LocationFixConsumer.
 */
package com.ralbedex.app;

import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreenViewProvider;

/** Runs one of several small tasks on {@code payload}, chosen by {@code kind}. */
public final class MultiActionRunnable implements Runnable {
    static final int AFTER_FADE = 0;
    static final int ON_NETWORK = 1;
    static final int DESTROY_WEBVIEW = 2;

    public final int kind;
    public final Object payload;

    public MultiActionRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case AFTER_FADE:
                ((SplashScreenViewProvider) payload).remove();
                break;
            case ON_NETWORK: {
                // reload the page that failed while offline
                MainActivity a = (MainActivity) ((NetworkAvailableCallback) payload).context;
                boolean showingError = a.showingError;
                // Only a page showing the error state is reloaded. The flag is cleared before
                // loading, and the reload targets retryUrl, or the login page when none was kept.
                if (showingError) {
                    WebView webView = a.webView;
                    if (webView != null) {
                        a.showingError = false;
                        String target = a.retryUrl;
                        webView.loadUrl(target == null ? "https://app.example/login" : target);
                    }
                }
                break;
            }
            case DESTROY_WEBVIEW:
                ((WebView) payload).destroy();
                break;
            default: // no fix in time
                LocationFixConsumer fb = (LocationFixConsumer) payload;
                fb.accept(null);
                break;
        }
    }
}
