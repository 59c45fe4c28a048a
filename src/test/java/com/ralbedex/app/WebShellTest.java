/*
 * Drives MainActivity under Robolectric to pin down how its web shell behaves: which links load in
 * the WebView and which leave the app as VIEW intents, how popups, the offline page, back presses
 * and renderer crashes are handled, how page colours reach the system bars, and when native status
 * reaches the page. The helpers at the top build a fake main-frame request and read what the
 * shadows recorded. Each test takes the real WebViewClient or WebChromeClient from the shadow,
 * calls it as WebView would, then checks the outcome. The last three tests call MainActivity's
 * static rules directly, with no activity state.
 */
package com.ralbedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** Web shell jobs: deep links, link routing and popups, offline page, back and renderer crash, bars, native status. */
public class WebShellTest extends AppTest {
    /**
     * Builds a minimal request for shouldOverrideUrlLoading and onReceivedError: a main-frame GET
     * with a user gesture, no redirect and no headers, so only the URL differs between calls.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reads the URL the shadow last recorded for loadUrl on the activity's WebView; it stays
     * unchanged when a call loads nothing, which is how the tests detect a rejected link.
     */
    static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /**
     * Pops the next intent the application recorded as started; each call consumes one, and null
     * means nothing was started.
     */
    static Intent nextStarted() {
        return shadowOf((Application) app()).getNextStartedActivity();
    }

    @Test
    public void newIntentsAndShortcutsOpenAppLinksOnly() {
        MainActivity activity = launch(null);
        // An https link on the app host is loaded into the WebView.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/app/dashboard")));
        assertEquals("https://app.example/app/dashboard", loaded(activity));
        // A link on another host is ignored, so the last loaded URL is still the dashboard.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/app")));
        assertEquals("https://app.example/app/dashboard", loaded(activity));
        // Every published dynamic shortcut must carry an intent whose data URL passes the same
        // check and is loaded unchanged.
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(activity)) {
            activity.onNewIntent(shortcut.getIntent());
            assertEquals(shortcut.getIntent().getDataString(), loaded(activity));
        }
    }

    @Test
    public void linksStayInAppOrGoToOtherApps() {
        MainActivity activity = launch(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false means the WebView keeps the navigation itself, which is expected for app URLs.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.example/app/live")));
        // Foreign web pages, map and chat links, and the mailto and tel schemes are all taken over
        // (true) and handed on as a VIEW intent with the URL unchanged.
        for (String url : new String[]{"https://news.example/a", "https://www.google.com/maps/place/x",
                "https://wa.me/123", "mailto:a@b.example", "tel:+123"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url)));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // A blob URL is not taken over, so the WebView handles it.
        assertFalse(activity.handleUrl(Uri.parse("blob:https://app.example/1"), false));

        // An intent: URL that names an explicit component is still launched, but only as a
        // browsable intent with no component, as the next two assertions check.
        assertTrue(activity.handleUrl(Uri.parse(
                "intent://scan#Intent;scheme=zxing;package=com.scanner;component=com.scanner/.Evil;end"), false));
        Intent browsable = nextStarted();
        assertTrue(browsable.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(browsable.getComponent());
    }

    @Test
    public void unhandledIntentLinkFallsBackInOrder() {
        MainActivity activity = launch(null);
        // With activity checking on, starting an intent that nothing resolves fails, which forces
        // each fallback step below.
        shadowOf((Application) app()).checkActivities(true);
        // First step: the URL-encoded browser_fallback_url extra is decoded and, being an app URL,
        // loaded in the WebView.
        activity.handleUrl(Uri.parse("intent://x#Intent;scheme=zz;package=com.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fapp.example%2Fapp%2Flive;end"), false);
        assertEquals("https://app.example/app/live", loaded(activity));

        // Second step: with no fallback URL but a package, the store details page for that package
        // must open. Registering a resolver for exactly this market intent is what lets it start.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.scanner"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.store";
        store.activityInfo.name = "Store";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(market, store);
        activity.handleUrl(Uri.parse("intent://x#Intent;scheme=zz;package=com.scanner;end"), false);
        assertEquals("market://details?id=com.scanner", nextStarted().getDataString());

        // Last step: with neither a fallback nor a package, a toast with the no_app string is
        // shown.
        activity.handleUrl(Uri.parse("intent://x#Intent;scheme=zz;end"), false);
        assertEquals(app().getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupForwardsItsFirstUrlAndIsDestroyed() {
        MainActivity activity = launch(null);
        // The transport and message mimic what WebView passes to onCreateWindow. The chrome client
        // is expected to put its popup WebView into the transport and return true.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(activity.webView).getWebChromeClient()
                .onCreateWindow(activity.webView, false, true, message));
        WebView popup = transport.getWebView();
        WebViewClient client = shadowOf(popup).getWebViewClient();
        // Only the first page start counts: that URL is loaded in the main WebView, while the
        // second, foreign URL starts no outside app.
        client.onPageStarted(popup, "https://app.example/app/my-day", null);
        client.onPageStarted(popup, "https://news.example/later", null);
        // Runs posted main-looper work, so the forwarding and the popup's destroy happen before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.example/app/my-day", loaded(activity));
        assertNull(nextStarted());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void offlinePageShowsEscapedStringsAndRetries() {
        MainActivity activity = launch(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A host-lookup failure on the main frame must swap in the offline page through
        // loadDataWithBaseURL and remember the failed URL for retry.
        client.onReceivedError(activity.webView, request("https://app.example/app/live"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        String html = shadowOf(activity.webView).getLastLoadDataWithBaseURL().data;
        // The apostrophe appears as &#39;, so the page text is HTML-escaped before it goes into
        // the markup.
        assertTrue(html.contains("<h1>You&#39;re offline</h1>"));
        assertTrue(html.contains(app().getString(R.string.offline_retry)));
        assertTrue(activity.showingError);
        assertEquals("https://app.example/app/live", activity.retryUrl);

        // A network becoming available reloads retryUrl and clears showingError. One second of
        // looper time lets any delayed post run.
        activity.networkCallback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://app.example/app/live", loaded(activity));
        assertFalse(activity.showingError);
        // With no retryUrl remembered, the retry falls back to the login page.
        activity.showingError = true;
        activity.retryUrl = null;
        activity.networkCallback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("https://app.example/login", loaded(activity));

        activity.showingError = true;
        activity.retryUrl = "https://app.example/app/dashboard";
        // The retry button on the page goes through the bridge and reloads retryUrl the same way.
        bridge(activity).retry();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.example/app/dashboard", loaded(activity));
    }

    @Test
    public void backGoesBackInHistoryElseFinishesAndCrashRecreates() {
        MainActivity activity = launch(null);
        // With history, back goes back once and the activity stays open; without history, back
        // finishes it.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity crashed = launch(null);
        WebView view = crashed.webView;
        // A crashed renderer must be reported as handled (true); returning false there would take
        // the app process down with it. The activity then destroys the dead WebView, clears its
        // field and is replaced, which the test sees as Analytics.activity no longer being the
        // crashed instance.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(crashed.webView);
        assertNotSame(crashed, Analytics.activity);
    }

    @Test
    public void setBarsPaintsScrimsAndIconsFollowAfterOverlay() {
        MainActivity activity = launch(null);
        MainActivity.AppBridge bridge = bridge(activity);
        // A dark status colour and a white navigation colour paint the two scrim views.
        bridge.setBars("rgb(15, 23, 42)", "#ffffff");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(15, 23, 42), ((ColorDrawable) activity.statusScrimView.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) activity.navScrimView.getBackground()).getColor());
        WindowInsetsControllerCompat icons = new WindowInsetsControllerCompat(activity.getWindow(),
                activity.getWindow().getDecorView());
        // The icon appearance is still the one in place before setBars; it is derived from the
        // colours only once revealWhenReady runs.
        assertTrue(icons.isAppearanceLightStatusBars());

        activity.revealWhenReady(true);
        // The dark status colour gives light icons, so isAppearanceLightStatusBars is false; the
        // white navigation colour gives dark icons.
        assertFalse(icons.isAppearanceLightStatusBars());
        assertTrue(icons.isAppearanceLightNavigationBars());
        // A fully transparent colour and a named colour both fail to parse, so the previous scrim
        // colours stay as they are.
        bridge.setBars("rgba(0, 0, 0, 0)", "blue");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(15, 23, 42), ((ColorDrawable) activity.statusScrimView.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) activity.navScrimView.getBackground()).getColor());
    }

    @Test
    public void statusReachesThePageOnlyWhenReady() throws Exception {
        MainActivity activity = launch(null);
        // The bridge is fetched under the name the page script uses for it.
        MainActivity.AppBridge bridge = (MainActivity.AppBridge) shadowOf(activity.webView)
                .getJavascriptInterface("RalbeDexApp");
        // Before the page is ready, status returns an empty JSON object.
        assertEquals("{}", bridge.status());
        // Once pageReady is set, status reports the stored settings, running false, and permission
        // denied, since the test grants none.
        trackingPrefs().edit().putBoolean("trackingEnabled", true).putInt("intervalMinutes", 15).apply();
        activity.pageReady = true;
        JSONObject status = new JSONObject(bridge.status());
        assertTrue(status.getBoolean("trackingEnabled"));
        assertFalse(status.getBoolean("running"));
        assertEquals("denied", status.getString("permission"));
        assertEquals(15, status.getInt("intervalMinutes"));

        // A scheduled refresh must reach the page as evaluated JavaScript that dispatches a
        // ralbedex:native CustomEvent carrying the status as its detail.
        Analytics.scheduleRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(js.contains("new CustomEvent('ralbedex:native',{detail:{"));
        assertTrue(js.contains("\"intervalMinutes\":15"));
    }

    // ----- rules ----------------------------------------------------------------------------

    @Test
    public void isAppUrlMatchesHttpsAppHostsOnly() {
        // Only https URLs whose host is the app host or its www form match, in any letter case and
        // with any port. Plain http, subdomains, a host that merely begins with the app host, and
        // null do not match.
        assertTrue(MainActivity.isAppUrl("https://app.example/app"));
        assertTrue(MainActivity.isAppUrl("https://WWW.App.Example:8443/x"));
        assertFalse(MainActivity.isAppUrl("http://app.example/app"));
        assertFalse(MainActivity.isAppUrl("https://sub.app.example/"));
        assertFalse(MainActivity.isAppUrl("https://app.example.evil.example/"));
        assertFalse(MainActivity.isAppUrl(null));
    }

    @Test
    public void parseCssColorReadsCssForms() {
        // rgb and rgba are read with commas or spaces and a slash alpha; an alpha of 0.5 is
        // dropped to an opaque colour, but 0.05 is rejected. color(srgb) takes channels from 0 to
        // 1, so 0.5 times 255 is 127.5, which rounds to 128. Hex takes 3, 6 or 8 digits, where the
        // eighth pair is alpha: #11223380 gives alpha 0x80.
        assertEquals(Integer.valueOf(Color.rgb(1, 2, 3)), MainActivity.parseCssColor("rgb(1, 2, 3)"));
        assertEquals(Integer.valueOf(Color.rgb(1, 2, 3)), MainActivity.parseCssColor(" RGBA(1 2 3 / 0.5) "));
        assertNull(MainActivity.parseCssColor("rgba(0, 0, 0, 0.05)"));
        assertEquals(Integer.valueOf(Color.rgb(255, 128, 0)), MainActivity.parseCssColor("color(srgb 1 0.5 0)"));
        assertEquals(Integer.valueOf(Color.rgb(0xaa, 0xbb, 0xcc)), MainActivity.parseCssColor("#abc"));
        assertEquals(Integer.valueOf(Color.rgb(0x11, 0x22, 0x33)), MainActivity.parseCssColor("#112233"));
        assertEquals(Integer.valueOf(Color.argb(0x80, 0x11, 0x22, 0x33)), MainActivity.parseCssColor("#11223380"));
        // Named colours and an rgb with only two channels are not parsed.
        assertNull(MainActivity.parseCssColor("blue"));
        assertNull(MainActivity.parseCssColor("rgb(1, 2)"));
        assertNull(MainActivity.parseCssColor(null));
    }

    @Test
    public void isLightColorUsesLuma() {
        // White and yellow count as light, while mid grey (128 of 255, about half) and pure red do
        // not, so the luma cut-off lies above the middle.
        assertTrue(MainActivity.isLightColor(Color.WHITE));
        assertFalse(MainActivity.isLightColor(Color.rgb(128, 128, 128)));
        assertFalse(MainActivity.isLightColor(Color.RED));
        assertTrue(MainActivity.isLightColor(Color.YELLOW));
    }
}
