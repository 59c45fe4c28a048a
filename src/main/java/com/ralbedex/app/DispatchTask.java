/*
 * Carries up to three untyped arguments and a kind code; run casts them to the types that kind
 * expects and performs one small action. Kinds 0 and 1 forward to MainActivity.AppBridge print and
 * bar tasks. Kind 2 prints a WebView if it is still the activity's print target, and kind 3
 * cancels a popup once and destroys its WebView. Any other kind applies server tracking settings
 * from the upload cycle. Callers must pass arguments in the order the chosen kind casts them, or
 * run throws ClassCastException.
 */
package com.ralbedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import config.AppSettings;

import java.util.concurrent.atomic.AtomicBoolean;

/** Runnable that performs one of several small main-thread actions, chosen by kind. */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public DispatchTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Builds a kind 2 task. The print title goes into second and the WebView into third, the
     * reverse of the parameter order.
     */
    public DispatchTask(PageFinishedClient first, WebView third, String second) {
        this(first, second, third, 2);
    }

    @Override public void run() {
        switch (kind) {
            case 0:
                ((MainActivity.AppBridge) first).printHtmlTask((String) second, (String) third);
                return;
            case 1:
                ((MainActivity.AppBridge) first).setBarsTask((Integer) second, (Integer) third);
                return;
            case 2: {
                PageFinishedClient c = (PageFinishedClient) first;
                WebView wv = (WebView) third;
                String title = (String) second;
                // The identity check skips printing when the activity has since switched to
                // another print WebView.
                if (c.activity.printWebView == wv) MainActivity.printContent(c.activity, wv, title);
                return;
            }
            case 3: {
                MainChromeClient c = (MainChromeClient) first;
                AtomicBoolean cancelled = (AtomicBoolean) second;
                WebView wv = (WebView) third;
                // Only the first caller cancels the popup and posts its destruction.
                if (cancelled.compareAndSet(false, true)) {
                    c.activity.handler.post(new MultiActionRunnable(MultiActionRunnable.DESTROY_WEBVIEW, wv));
                }
                return;
            }
            default: {
                Context context = (Context) first;
                Boolean enabledServer = (Boolean) second;
                Integer intervalServer = (Integer) third;
                final Context appContext = context.getApplicationContext();
                SharedPreferences prefs = appContext.getSharedPreferences("ralbedex_tracking", Context.MODE_PRIVATE);
                boolean sessionActive = false;
                if (prefs.getBoolean("trackingEnabled", false)) {
                    String deviceKey = prefs.getString("deviceKey", "");
                    sessionActive = !(deviceKey != null ? deviceKey : "").isEmpty();
                }
                // Server settings are ignored unless tracking is still on with a stored key, so
                // replies that arrive after a stop change nothing.
                if (!sessionActive) return;

                // A server false takes precedence: tracking stops and any interval in the same
                // reply is not applied.
                if (enabledServer != null && !enabledServer) {
                    Log.i("RalbeDex", "Server says tracking should not run now (marked out / duty hours over)");
                    Analytics.stopTracking(appContext, "server");
                } else if (intervalServer != null && intervalServer > 0
                    && AppSettings.clampInterval(intervalServer) != AppSettings.clampInterval(prefs.getInt("intervalMinutes", 10))) {
                    // Store the server's interval and let the running service pick it up.
                    prefs.edit().putInt("intervalMinutes", AppSettings.clampInterval(intervalServer)).apply();
                    // Only a changed interval, compared after clamping both sides, reaches this
                    // refresh; for example, a server 10 against a stored 10 does nothing.
                    TrackingService svc = TrackingService.instance;
                    if (svc != null) svc.refreshTracking();
                    Analytics.scheduleRefresh();
                }
                return;
            }
        }
    }
}
