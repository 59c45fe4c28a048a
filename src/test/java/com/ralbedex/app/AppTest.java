/*
 * Base for the Robolectric tests. launch builds MainActivity from the package's launcher intent,
 * turned into a VIEW deep link when a link is given, and bridge marks the page ready and fetches
 * the registered JavaScript interface. drainUploads alternates between waiting on
 * BackgroundRunner's executor and running the main looper, so work the two hand each other
 * completes. resetStatics runs after each test and clears the static singletons, so the next test
 * starts with a new database, no service instance and no upload in flight.
 */
package com.ralbedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.TimeUnit;

/** Shared set-up: the app as Android starts it, the page's side of the bridge, and a clean state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity launch(String link) {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage("com.ralbedex.app");
        // The launcher intent keeps its component; only the action and data change for a deep
        // link.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        // setup() drives the activity through create, start, post-create and resume, as a real
        // launch would.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The RalbeDexApp bridge of a page that has become ready. */
    static MainActivity.AppBridge bridge(MainActivity activity) {
        // Set before the interface is fetched, so bridge calls behave as they would once the page
        // has loaded.
        activity.pageReady = true;
        // The name must match the one MainActivity registers the interface under, or the shadow
        // returns null.
        return (MainActivity.AppBridge) shadowOf(activity.webView).getJavascriptInterface("RalbeDexApp");
    }

    static SharedPreferences trackingPrefs() {
        return app().getSharedPreferences("ralbedex_tracking", Context.MODE_PRIVATE);
    }

    /** An active network with internet capability. */
    static void online() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Capabilities are attached to the current active network, so code checking
        // NET_CAPABILITY_INTERNET sees the device as online.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Waits for the queued upload cycles, then runs what they posted to the main thread. */
    static void drainUploads() throws Exception {
        // Three rounds let work the main thread queues back onto the executor run too.
        for (int i = 0; i < 3; i++) {
            // The empty task is a marker: get blocks for at most 30 s and fails the test with a
            // TimeoutException if the executor stays busy.
            BackgroundRunner.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static long count(String table) {
        return android.database.DatabaseUtils.queryNumEntries(
                QueueDatabaseHelper.getInstance(app()).getReadableDatabase(), table);
    }

    @After
    public void resetStatics() throws Exception {
        // Background work is waited for first, so no task touches the database after it is closed.
        BackgroundRunner.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // Closing and nulling the singleton makes the next test's getInstance open a new database
        // in that test's own sandbox.
        if (QueueDatabaseHelper.instance != null) QueueDatabaseHelper.instance.close();
        QueueDatabaseHelper.instance = null;
        TrackingService.instance = null;
        Analytics.activity = null;
        // Clearing the in-flight flag and the heartbeat time keeps one test's upload gating from
        // leaking into the next.
        BackgroundRunner.inFlight.set(false);
        BackgroundRunner.lastHeartbeatMillis = 0;
        // FileProvider caches its roots per authority, and each test has its own cache dir.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
