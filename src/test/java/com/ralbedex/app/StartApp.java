/*
 * Builds the launcher intent from the package manager, turns it into a view intent when a link is
 * given, and prints the URL from the WebView shadow after a full activity setup.
 */
package com.ralbedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric as the app's host. Launches MainActivity from the manifest's launcher
 * intent (or from the https link in -Dlink), as Android does, and prints the URL that its WebView
 * was asked to load. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralbedex.app");
        String link = System.getProperty("link");
        // An absent or empty property leaves the launcher intent unchanged. Otherwise only the
        // action and data are replaced, and the launcher's component stays, so the same activity
        // receives the link.
        if (link != null && !link.isEmpty()) launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
