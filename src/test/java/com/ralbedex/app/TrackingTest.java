/*
 * Runs TrackingService under Robolectric with the preferences it reads, feeds simulated fixes
 * through the shadow LocationManager, and checks what lands in the queue database's points and
 * events tables. Service work runs on its own location thread and on the main looper, so each step
 * idles both loopers before asserting. The service is started either through the page bridge,
 * which stores the settings and requests the start, or directly after configure has written
 * settings and granted location. Some tests set service fields such as lastFixTime by hand to
 * reach a branch without waiting.
 */
package com.ralbedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import config.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Tracking start, fixes and events, stop and resume, and the rules they rest on. */
public class TrackingTest extends AppTest {
    Application app;
    LocationManager locations;

    @Before
    public void setUp() {
        app = (Application) app();
        locations = app.getSystemService(LocationManager.class);
        // Moves the clock an hour ahead so that back-dated fixes and last-fix times made by
        // subtracting minutes stay positive.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    void configure() {
        // Provides the state a start needs here: location granted, a device key, tracking enabled
        // and a ten-minute interval. The permission test writes its own settings and skips the
        // grant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        trackingPrefs().edit().putString("deviceKey", "key-1").putBoolean("trackingEnabled", true)
                .putInt("intervalMinutes", 10).apply();
    }

    TrackingService startService(Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1, as the
        // system would.
        TrackingService service = Robolectric.buildService(TrackingService.class, intent).create()
                .startCommand(0, 1).get();
        idle(service);
        return service;
    }

    TrackingService startService() {
        configure();
        return startService(new Intent(app, TrackingService.class).setAction(TrackingService.ACTION_START));
    }

    static void idle(TrackingService service) {
        // Idles the location thread first, then the main looper, so anything the location thread
        // posted also runs.
        shadowOf(service.locationThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Location fix(float accuracy, long ageMillis) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.1);
        l.setLongitude(11.6);
        l.setAccuracy(accuracy);
        // Back-dates the fix by ageMillis on the elapsed-realtime clock. For example, ageMillis
        // 60_000 places it 60_000_000_000 ns before now.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000L);
        return l;
    }

    static List<String> events() {
        List<String> types = new ArrayList<>();
        // Reads only the type column, ordered by id, so the list shows the order in which events
        // were queued.
        try (Cursor c = QueueDatabaseHelper.getInstance(app()).getReadableDatabase()
                .rawQuery("SELECT type FROM events ORDER BY id", null)) {
            while (c.moveToNext()) types.add(c.getString(0));
        }
        return types;
    }

    // ----- start ----------------------------------------------------------------------------

    @Test
    public void startTrackingFromPageRunsForegroundServiceWithAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity.AppBridge bridge = bridge(launch(null));
        // Blank, "undefined" and "null" keys are ignored, and nothing is stored.
        bridge.startTracking("http://127.0.0.1:9/api", "  ", 10, "Ada");
        bridge.startTracking("http://127.0.0.1:9/api", "undefined", 10, "Ada");
        bridge.startTracking("http://127.0.0.1:9/api", "null", 10, "Ada");
        assertFalse(trackingPrefs().contains("deviceKey"));

        // Values are trimmed, and the fractional interval 2.5 is stored as 3 minutes.
        bridge.startTracking(" http://127.0.0.1:9/api ", " key-1 ", 2.5, " Ada ");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:9/api", trackingPrefs().getString("apiBase", null));
        assertEquals("key-1", trackingPrefs().getString("deviceKey", null));
        assertEquals(3, trackingPrefs().getInt("intervalMinutes", 0));
        assertTrue(trackingPrefs().getBoolean("trackingEnabled", false));

        // startTracking only sends the start intent. That intent is run through startService to
        // create the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        TrackingService service = startService(started);
        assertTrue(TrackingService.isTrackingActive());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("tracking", notification.getChannelId());
        assertEquals(app.getString(R.string.notif_tracking_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text begins with the trimmed name and a middle dot.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Ada · "));
        assertEquals(List.of("TrackingStarted"), events());
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Firing the scheduled alarm starts the service again with ACTION_TICK.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent tick = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_TICK, tick.getAction());
        assertEquals(TrackingService.class.getName(), tick.getComponent().getClassName());
    }

    // ----- fixes and events -----------------------------------------------------------------

    @Test
    public void fixesBecomePointsRoughFixWaitsAndThrottleDrops() {
        TrackingService service = startService();
        // Cancels the fix begun at start, so the simulated fixes below are the only input.
        service.cancelPendingFix();
        // An 80 m fix is held rather than stored. After 30 s on the location thread the held fix
        // is stored.
        shadowOf(locations).simulateLocation(fix(80f, 0));
        idle(service);
        assertEquals(0, count("points"));
        shadowOf(service.locationThread.getLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, count("points"));

        // A good fix right after a stored one is dropped by the throttle. After 9 minutes of the
        // 10-minute interval, the next one is stored.
        shadowOf(locations).simulateLocation(fix(10f, 0));
        idle(service);
        assertEquals(1, count("points"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        shadowOf(locations).simulateLocation(fix(10f, 0));
        idle(service);
        assertEquals(2, count("points"));
        // Every stored point carries the configured device key.
        try (Cursor c = QueueDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT DISTINCT device_key FROM points", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("key-1", c.getString(0));
        }
    }

    @Test
    public void alarmTickRequestsFixUnlessRecentOne() {
        TrackingService service = startService();
        Intent tick = new Intent(app, TrackingService.class).setAction(TrackingService.ACTION_TICK);
        service.cancelPendingFix();
        // With a 10-minute interval, a last fix 11 minutes old makes the tick start no fix. A last
        // fix 13 minutes old does start one.
        service.lastFixTime = SystemClock.elapsedRealtime() - Duration.ofMinutes(11).toMillis();
        service.onStartCommand(tick, 0, 2);
        idle(service);
        assertFalse(service.fixInProgress);

        service.lastFixTime = SystemClock.elapsedRealtime() - Duration.ofMinutes(13).toMillis();
        service.onStartCommand(tick, 0, 3);
        idle(service);
        assertTrue(service.fixInProgress);
    }

    @Test
    public void gpsOffQueuesEventAndAlertGpsOnClearsIt() {
        TrackingService service = startService();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Disabling the GPS provider posts notification 1002 with a turn-on action. Re-enabling
        // cancels it, and each change queues one event.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        service.handleGpsState();
        Notification alert = shadowOf(notifications).getNotification(1002);
        assertNotNull(alert);
        assertEquals(app.getString(R.string.notif_turn_on), alert.actions[0].title.toString());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service.handleGpsState();
        assertNull(shadowOf(notifications).getNotification(1002));
        assertEquals(List.of("TrackingStarted", "GpsOff", "GpsOn"), events());
    }

    @Test
    public void mockFixAndLowBatteryAreReportedOnce() {
        TrackingService service = startService();
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        // A 15 % charge while not charging is reported as LowBattery.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15);
        shadowOf(battery).setIsCharging(false);
        for (int i = 0; i < 2; i++) {
            Location mock = fix(5f, 0);
            mock.setMock(true);
            // Resetting lastFixTime to 0 lets both mock fixes through the throttle, so both become
            // points. MockLocation and LowBattery are still queued only once each.
            service.lastFixTime = 0;
            TrackingService.onLocation(service, mock);
        }
        assertEquals(2, count("points"));
        assertEquals(List.of("TrackingStarted", "MockLocation", "LowBattery"), events());
    }

    @Test
    public void revokedPermissionQueuesEventNotifiesAndStops() throws Exception {
        // Settings are stored, but no location permission is granted and the intent carries no
        // action.
        trackingPrefs().edit().putString("deviceKey", "key-1").putBoolean("trackingEnabled", true).apply();
        TrackingService service = startService(new Intent(app, TrackingService.class));
        drainUploads();
        // Only PermissionDenied is queued, with no TrackingStarted. The service posts notification
        // 1004 and stops itself.
        assertEquals(List.of("PermissionDenied"), events());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1004));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // ----- stop and resume ------------------------------------------------------------------

    @Test
    public void stopTrackingFromPageStopsServiceForGood() throws Exception {
        TrackingService service = startService();
        MainActivity.AppBridge bridge = bridge(launch(null));
        // Drains the service starts recorded so far, so the later null check sees only starts made
        // after stopTracking.
        while (shadowOf(app).getNextStartedService() != null) { }
        bridge.stopTracking();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(trackingPrefs().getBoolean("trackingEnabled", true));
        assertFalse(TrackingService.isTrackingActive());
        drainUploads();
        // The stop is checked after pending uploads have run and the main looper has advanced two
        // seconds. At that point no alarm remains and TrackingStopped follows TrackingStarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertEquals(List.of("TrackingStarted", "TrackingStopped"), events());
    }

    @Test
    public void resumeRestartsEnabledTrackingThatIsNotRunning() {
        // Tracking is enabled and the service is not running, so launching the activity starts it
        // with reason "resume".
        configure();
        launch(null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals("resume", started.getStringExtra(TrackingService.EXTRA_REASON));
    }

    // ----- rules ----------------------------------------------------------------------------

    @Test
    public void pickBetterLocationWeighsAccuracyAndAge() {
        Location current = fix(20f, 60_000);
        // The second argument is the current best; with no current location, the new fix always
        // wins. A 5 m fix that is 140 s older loses despite its accuracy.
        assertSame(current, TrackingService.pickBetterLocation(current, null));
        assertSame(current, TrackingService.pickBetterLocation(fix(5f, 200_000), current));
        Location muchNewer = fix(500f, 0);
        current.setElapsedRealtimeNanos(muchNewer.getElapsedRealtimeNanos() - 130_000_000_000L);
        // Being 130 s newer is enough to win even at 500 m accuracy.
        assertSame(muchNewer, TrackingService.pickBetterLocation(muchNewer, current));
        current = fix(20f, 60_000);
        Location better = fix(10f, 90_000);
        // A fix 30 s older wins when it is more accurate, 10 m against 20 m.
        assertSame(better, TrackingService.pickBetterLocation(better, current));
        // A newer fix loses at 75 m or 30 m against 20 m, but wins at 23 m. The same accuracy 30 s
        // older loses.
        assertSame(current, TrackingService.pickBetterLocation(fix(75f, 0), current));
        Location slightlyWorse = fix(23f, 0);
        assertSame(slightlyWorse, TrackingService.pickBetterLocation(slightlyWorse, current));
        assertSame(current, TrackingService.pickBetterLocation(fix(30f, 0), current));
        assertSame(current, TrackingService.pickBetterLocation(fix(20f, 90_000), current));
    }

    @Test
    public void clampIntervalBoundsMinutes() {
        // Minutes below 1 become 1, and minutes above 60 become 60.
        assertEquals(1, AppSettings.clampInterval(0));
        assertEquals(10, AppSettings.clampInterval(10));
        assertEquals(60, AppSettings.clampInterval(500));
    }
}
