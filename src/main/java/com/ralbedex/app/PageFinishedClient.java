package com.ralbedex.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Prints the loaded page under the given title half a second after it has finished loading. */
public final class PageFinishedClient extends WebViewClient {
    public final String title;
    public final MainActivity activity;

    public PageFinishedClient(MainActivity activity, String title) {
        this.title = title;
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Uses the title given at construction, after a 500 ms delay.
        activity.handler.postDelayed(new DispatchTask(this, view, title), 500L);
    }
}
