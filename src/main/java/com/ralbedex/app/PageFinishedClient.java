package com.ralbedex.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Schedules a follow-up task half a second after a page has finished loading. */
public final class PageFinishedClient extends WebViewClient {
    public final String url;
    public final MainActivity activity;

    public PageFinishedClient(MainActivity activity, String url) {
        this.url = url;
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String finished) {
        // Uses the URL given at construction, not the finished one, after a 500 ms delay.
        activity.handler.postDelayed(new DispatchTask(this, view, url), 500L);
    }
}
