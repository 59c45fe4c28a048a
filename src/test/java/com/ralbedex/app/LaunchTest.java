/*
 * Checks the URL the WebView loads at launch: the login page without a link, the linked page for a
 * link on the app host, and login again for a link on another host. It also checks the two dynamic
 * shortcuts and the URLs they open.
 */
package com.ralbedex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import org.junit.Test;

import java.util.Map;
import java.util.TreeMap;

/** The launch from the manifest's launcher intent, deep links and the published shortcuts. */
public class LaunchTest extends AppTest {
    @Test
    public void launchLoadsLoginDeepLinksAndPublishesShortcuts() {
        MainActivity activity = launch(null);
        assertEquals("https://app.example/login", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("https://app.example/app/my-day",
                shadowOf(launch("https://app.example/app/my-day").webView).getLastLoadedUrl());
        assertEquals("https://app.example/login",
                shadowOf(launch("https://evil.example/x").webView).getLastLoadedUrl());

        // A TreeMap sorts by id, so the comparison string does not depend on the order the
        // shortcuts were published in.
        Map<String, String> shortcuts = new TreeMap<>();
        for (ShortcutInfoCompat s : ShortcutManagerCompat.getDynamicShortcuts(activity)) {
            shortcuts.put(s.getId(), s.getIntent().getDataString());
        }
        assertEquals("{live=https://app.example/app/live, my_day=https://app.example/app/my-day}",
                shortcuts.toString());
    }
}
