/*
 * Holds the app-side controls for tracking: queuing events into the local "events" table, starting
 * and stopping TrackingService, and building the status JSON that the page reads. Stopping and
 * unregistering both end by posting a refresh to the main-thread handler, so the page sees the new
 * state. Database work is synchronized on the QueueDatabaseHelper singleton, the same lock
 * getStatus takes, so an insert and the count of queued points never interleave.
 */
package com.ralbedex.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import config.AppSettings;
import shortcuts.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** Starts and stops tracking, queues events, and keeps the page's view of the native state fresh. */
public final class Analytics {
    /** The activity whose page receives native state, or null. */
    public static MainActivity activity;
    /**
     * Bound to the main looper, so a refresh posted from any thread, the service's included, runs
     * on the UI thread.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private Analytics() {
    }

    /** Queues an event for the stored device key; without a key nothing is queued. */
    public static void queueEvent(Context ctx, String type, String details, Double lat, Double lng) {
        String deviceKey = new AppSettings(ctx, 10).deviceKey();
        // An empty key means no device is registered, and an event would have no owner, so it is
        // dropped.
        if (deviceKey.isEmpty()) return;
        QueueDatabaseHelper store = QueueDatabaseHelper.getInstance(ctx);
        ContentValues values = new ContentValues();
        values.put("device_key", deviceKey);
        values.put("type", type);
        // The time is taken when the event is queued, so occurred_at records when it happened, not
        // when it was later uploaded.
        values.put("occurred_at", QueueDatabaseHelper.formatTimestamp(System.currentTimeMillis()));
        // Absent coordinates and details are left out of the row entirely rather than stored as
        // values.
        if (lat != null) values.put("lat", lat);
        if (lng != null) values.put("lng", lng);
        if (details != null) values.put("details", details);
        synchronized (store) {
            try {
                // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing;
                // the catch covers failures such as opening the database.
                store.getWritableDatabase().insert("events", null, values);
            } catch (Exception e) {
                Log.e("RalbeDex", "Could not queue event " + type, e);
            }
        }
    }

    /** Starts TrackingService, which checks the settings and the permission itself. */
    public static void startTracking(Context ctx, String reason) {
        Intent start = new Intent(ctx, TrackingService.class)
                .setAction(TrackingService.ACTION_START)
                .putExtra(TrackingService.EXTRA_REASON, reason);
        try {
            ContextCompat.startForegroundService(ctx, start);
        } catch (Exception e) {
            Log.w("RalbeDex", "Tracking service not started (" + reason + ")", e);
        }
    }

    /** Turns tracking off, so the service does not start itself again, and stops it after a final upload. */
    public static void stopTracking(Context ctx, String reason) {
        // Queued before the flag is cleared, so the stop event and its reason are already in the
        // queue for the final upload.
        queueEvent(ctx, "TrackingStopped", reason, null, null);
        // apply() writes to disk later, but the in-memory value changes at once, so the service
        // reads false right after.
        new AppSettings(ctx, 10).prefs.edit().putBoolean("trackingEnabled", false).apply();
        TrackingService service = TrackingService.instance;
        // instance is null when the service is not running; clearing the flag is then all that is
        // needed.
        if (service != null) service.stopTracking(true);
        scheduleRefresh();
    }

    /** The server rejected the device key: forget it and stop the service. */
    public static void unregisterDevice(Context ctx) {
        // With the key removed, queueEvent queues nothing until a new key is stored.
        new AppSettings(ctx, 10).prefs.edit()
                .remove("deviceKey").putBoolean("trackingEnabled", false).apply();
        TrackingService service = TrackingService.instance;
        // false: no final upload, since the server no longer accepts this key.
        if (service != null) service.stopTracking(false);
        scheduleRefresh();
    }

    /** The native state that the page reads. */
    public static JSONObject getStatus(Context ctx) {
        SharedPreferences prefs = new AppSettings(ctx, 10).prefs;
        JSONObject status = new JSONObject();
        try {
            status.put("trackingEnabled", prefs.getBoolean("trackingEnabled", false));
            // "running" is the service's live state, which can differ from the stored
            // "trackingEnabled" wish.
            status.put("running", TrackingService.isTrackingActive());
            status.put("permission", AppUtils.locationPermissionState(ctx));
            status.put("gpsEnabled", AppUtils.isGpsEnabled(ctx));
            status.put("notificationsEnabled", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
            QueueDatabaseHelper store = QueueDatabaseHelper.getInstance(ctx);
            synchronized (store) {
                status.put("queuedPoints", DatabaseUtils.queryNumEntries(store.getReadableDatabase(), "points"));
            }
            // 0 means no fix has been recorded; the page gets JSON null instead of a timestamp for
            // epoch zero.
            long lastFix = prefs.getLong("lastFixAt", 0);
            status.put("lastFixAt", lastFix > 0 ? QueueDatabaseHelper.formatTimestamp(lastFix) : JSONObject.NULL);
            // Clamped so the page never sees a value outside 1–60, e.g. a stored 0 shows as 1 and
            // 90 as 60.
            status.put("intervalMinutes", AppSettings.clampInterval(prefs.getInt("intervalMinutes", 10)));
        } catch (JSONException ignored) {
        }
        return status;
    }

    /** Sends the native state to the page on the main thread. */
    public static void scheduleRefresh() {
        // Posting returns at once, so callers on any thread are not held up by the page update.
        handler.post(new PendingActivityCallback());
    }
}
