/*
 * Lets the popup WebView from MainChromeClient capture only its navigation target. The URL goes to
 * MainActivity.handleUrl with true, and the shared fallback task then runs at once instead of
 * waiting for its delayed post.
 */
package com.ralbedex.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PopupWebViewClient extends WebViewClient {
  public final AtomicBoolean cancelled;
  public final DispatchTask fallback;
  public final MainChromeClient chrome;

  public PopupWebViewClient(MainChromeClient mainChromeClient, AtomicBoolean atomicBoolean, DispatchTask dispatchTask) {
    this.cancelled = atomicBoolean;
    this.fallback = dispatchTask;
    this.chrome = mainChromeClient;
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    // The popup only captures the target URL and hands it to the main activity.
    if (url != null && url.startsWith("http") && !cancelled.get()) {
      // Loading is stopped so the popup itself never renders the page.
      view.stopLoading();
      MainActivity activity = this.chrome.activity;
      Uri uri = Uri.parse(url);
      activity.handleUrl(uri, true);
      fallback.run();
    }
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    if (!cancelled.get()) {
      MainActivity activity = this.chrome.activity;
      Uri url = request.getUrl();
      activity.handleUrl(url, true);
    }
    // Returns true so the popup never loads the link itself. The fallback runs even when cancelled
    // is set.
    fallback.run();
    return true;
  }
}
