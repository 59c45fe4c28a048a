/*
 * Checks the upload path end to end. Rows are queued through Analytics and TrackingService, sent
 * by BackgroundRunner to a TrackingApiStub on a local port, and must leave the queue once
 * answered. The stub knows the devices key-1 and key-old. useKey rewrites the stored API base and
 * device key between steps, and rows queued under an earlier key keep that key. Some tests call
 * uploadBatch and SyncResult directly to check how single server answers are read.
 */
package com.ralbedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.SystemClock;

import common.IdPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import trackingapi.TrackingApiStub;

/** Queued events and points reach the tracking API (the stand-in in stubs/) and leave the queue. */
public class UploadTest extends AppTest {
    TrackingApiStub api;

    @Before
    public void startApi() throws Exception {
        // Port 0 lets the stub take a free port, which port() reports when the API base is built.
        api = new TrackingApiStub(0, "key-1", "key-old");
        online();
        useKey("key-1", "/api");
    }

    @After
    public void stopApi() {
        // Stopped after each test so the next test gets a fresh stub.
        api.stop();
    }

    void useKey(String key, String path) {
        trackingPrefs().edit().putString("apiBase", "http://127.0.0.1:" + api.port() + path)
                .putString("deviceKey", key).putBoolean("trackingEnabled", true).putInt("intervalMinutes", 10).apply();
    }

    @Test
    public void flushUploadsEveryKeysEventsAndPointsSessionKeyFirst() throws Exception {
        // The first event is queued under key-old and the second under key-1, so one flush has to
        // serve both devices.
        useKey("key-old", "/api");
        Analytics.queueEvent(app(), "GpsOff", "earlier session", null, null);
        useKey("key-1", "/api");
        Analytics.queueEvent(app(), "TrackingStarted", "app", 1.5, 2.5);
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // The service is only created, not started. tracking and lastLocation are set by hand so
        // publishFix queues one point.
        service.tracking = true;
        Location fix = new Location("gps");
        fix.setLatitude(48.1);
        fix.setLongitude(11.6);
        fix.setAccuracy(8f);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        service.lastLocation = fix;
        service.publishFix();

        // flush hands the sync off, and drainUploads runs it before the stub is read.
        bridge(launch(null)).flush();
        drainUploads();

        TrackingApiStub.Device device = api.device("key-1");
        assertEquals(1, device.points.size());
        assertEquals(48.1, device.points.get(0).getDouble("latitude"), 1e-9);
        assertEquals("TrackingStarted", device.events.get(0).getString("type"));
        assertEquals(1.5, device.events.get(0).getDouble("latitude"), 1e-9);
        assertEquals("earlier session", api.device("key-old").events.get(0).getString("details"));
        assertEquals(0, count("points") + count("events"));
    }

    @Test
    public void heartbeatGoesOutWhenNothingWasUploaded() {
        // After twenty minutes with nothing uploaded, runSync sends a heartbeat that carries the
        // app version.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        BackgroundRunner.runSync(app(), true);
        assertEquals(1, api.device("key-1").heartbeats.size());
        assertEquals("1.0.0", api.device("key-1").heartbeats.get(0).optString("appVersion"));
    }

    @Test
    public void rejectedSessionKeyDeletesItsQueueAndUnregisters() throws Exception {
        // The stub refuses the unknown key. The sync then deletes that key's queued events and
        // clears both the key and the enabled flag.
        useKey("key-unknown", "/api");
        Analytics.queueEvent(app(), "TrackingStarted", "app", null, null);
        BackgroundRunner.enqueueSync(app(), null, false);
        drainUploads();
        assertEquals(0, count("events"));
        assertEquals("", trackingPrefs().getString("deviceKey", ""));
        assertFalse(trackingPrefs().getBoolean("trackingEnabled", true));
    }

    @Test
    public void rejectedBatchIsDroppedAndOtherAnswersKeepRows() {
        Analytics.queueEvent(app(), "GpsOn", null, null, null);
        QueueDatabaseHelper store = QueueDatabaseHelper.getInstance(app());
        IdPage page = new IdPage(1);
        page.ids.add(1L);
        page.rows.put(new JSONObject());
        String base = "http://127.0.0.1:" + api.port();

        // A path the stub does not serve yields 2 and keeps the row. The events endpoint refuses
        // the empty row object and yields 1, the batch is dropped, and the stub stores nothing.
        assertEquals(2, BackgroundRunner.uploadBatch(store, "events", base + "/nope/tracking", "key-1", "events",
                page, new JSONObject(), null));
        assertEquals(1, count("events"));
        assertEquals(1, BackgroundRunner.uploadBatch(store, "events", base + "/api/tracking/events", "key-1", "events",
                page, new JSONObject(), null));
        assertEquals(0, count("events"));
        assertTrue(api.device("key-1").events.isEmpty());
    }

    @Test
    public void serverSettingsAreApplied() throws Exception {
        // Settings set on the stub's device come back with the sync and overwrite the stored
        // interval and enabled flag.
        api.device("key-1").intervalMinutes = 5;
        Analytics.queueEvent(app(), "GpsOn", null, null, null);
        BackgroundRunner.enqueueSync(app(), null, false);
        drainUploads();
        assertEquals(5, trackingPrefs().getInt("intervalMinutes", 0));
        assertTrue(trackingPrefs().getBoolean("trackingEnabled", false));

        api.device("key-1").trackingEnabled = false;
        Analytics.queueEvent(app(), "GpsOff", null, null, null);
        BackgroundRunner.enqueueSync(app(), null, false);
        drainUploads();
        assertFalse(trackingPrefs().getBoolean("trackingEnabled", true));
    }

    @Test
    public void syncResultReadsOnlyServerSettings() throws Exception {
        SyncResult result = new SyncResult();
        // Null, or an answer without the two settings, leaves both fields null, so a sync changes
        // only the settings the server actually sent.
        result.apply(null);
        result.apply(new JSONObject("{\"accepted\":3}"));
        assertNull(result.serverEnabled);
        assertNull(result.serverInterval);
        result.apply(new JSONObject("{\"trackingEnabled\":false,\"intervalMinutes\":15}"));
        assertEquals(Boolean.FALSE, result.serverEnabled);
        assertEquals(Integer.valueOf(15), result.serverInterval);
    }
}
