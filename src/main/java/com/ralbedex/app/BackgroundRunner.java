/*
 * Uploads locally queued tracking events and location points to a server and sends heartbeats, all
 * on one background thread. enqueueSync hands a FlushRunnable to the single-thread executor.
 * runSync checks connectivity, reads the device key and API base from shared preferences and
 * builds one health snapshot. It then drains events and then points for each device key, in pages,
 * through uploadBatch and postJson, with one batch budget shared across keys. A 2xx reply deletes
 * the rows it covered, 401/403 deletes that key's whole queue, and server-driven changes are
 * posted to the main thread as tasks.
 */
package com.ralbedex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import common.IdPage;
import config.AppSettings;
import shortcuts.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs upload cycles (queued events, queued points and heartbeats) on a single
 * worker thread, with an in-flight guard for cycles queued without a callback.
 */
public abstract class BackgroundRunner {
    private static final String TAG = "RalbeDex";
    /**
     * Cycles queued here run one after another in submission order on this one thread. Slightly
     * below normal priority keeps it behind UI work.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ralbedex-upload");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    /**
     * Main-looper handler used to deliver callbacks and state changes that must run on the UI
     * thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Claimed by gated calls in enqueueSync; within this class it is cleared only when the
     * executor rejects the task.
     */
    public static final AtomicBoolean inFlight = new AtomicBoolean(false);
    // Elapsed-realtime of the last cycle that uploaded something or sent a heartbeat.
    public static volatile long lastHeartbeatMillis;

    /**
     * Queue a cycle. A call with a callback or with bypassGate always queues;
     * any other call is dropped while a cycle is in flight.
     */
    public static void enqueueSync(Context appContext, Runnable onComplete, boolean bypassGate) {
        // Holding the application context keeps the queued runnable from retaining an Activity.
        Context ctx = appContext.getApplicationContext();
        // Short-circuit order matters: compareAndSet runs only for gated calls, so callback and
        // bypass calls neither claim nor check the guard.
        if (onComplete != null || bypassGate || inFlight.compareAndSet(false, true)) {
            try {
                executor.execute(new FlushRunnable(ctx, onComplete, bypassGate));
                return;
            } catch (Exception e) {
                // Rejected (executor shut down): free the guard and still run the callback.
                inFlight.set(false);
                if (onComplete != null) mainHandler.post(onComplete);
                return;
            }
        }
        // A cycle is already in flight.
    }

    /** Uploads all queued events and points, then optionally sends a heartbeat. */
    public static void runSync(Context ctx, boolean enableHeartbeat) {
        // Returns without touching the queue when there is no active network or it lacks the
        // internet capability, so rows stay queued for a later cycle.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                Network n = cm.getActiveNetwork();
                NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return;
            } catch (Exception ignored) {
                // Capability probe failed: skip the pre-check and attempt the upload.
            }
        }

        SharedPreferences prefs = ctx.getApplicationContext()
            .getSharedPreferences("ralbedex_tracking", Context.MODE_PRIVATE);
        QueueDatabaseHelper store = QueueDatabaseHelper.getInstance(ctx);

        // A missing key becomes empty. An empty session key is not added to the key list below and
        // disables the heartbeat.
        String deviceKey = prefs.getString("deviceKey", "");
        if (deviceKey == null) deviceKey = "";
        String apiBase = prefs.getString("apiBase", "");
        // Normalizes the base URL. Empty falls back to the default host, and a leading slash is
        // treated as a path on that host. Trailing slashes are stripped so the '/tracking/...'
        // suffixes join with exactly one slash; for example '/api//' becomes the default host plus
        // '/api'.
        if (apiBase == null || apiBase.isEmpty()) apiBase = "https://app.example/api";
        if (apiBase.startsWith("/")) apiBase = "https://app.example" + apiBase;
        apiBase = apiBase.replaceAll("/+$", "");

        // One health snapshot is built per cycle and sent with every batch and the heartbeat. A
        // JSONException stops adding further fields but keeps those already put.
        JSONObject healthStatus = new JSONObject();
        try {
            Integer battery = null;
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                int v = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                // Readings outside 0..100 are omitted instead of sent.
                if (v >= 0 && v <= 100) battery = Integer.valueOf(v);
            }
            if (battery != null) healthStatus.put("battery", battery.intValue());
            Boolean charging = null;
            BatteryManager chargingBm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            if (chargingBm != null) charging = chargingBm.isCharging();
            if (charging != null) healthStatus.put("charging", charging.booleanValue());
            healthStatus.put("network", AppUtils.networkType(ctx));
            healthStatus.put("gpsEnabled", AppUtils.isGpsEnabled(ctx));
            healthStatus.put("permission", AppUtils.locationPermissionState(ctx));
            healthStatus.put("appVersion", "1.0.0");
        } catch (JSONException ignored) {}

        int[] budget = { 40 }; // 40 batches * 200-500 rows = up to 20k points per cycle
        boolean drainedSomething = false;
        // Collects the server flag and interval from the session key's successful responses only;
        // other keys pass null, so their replies are not collected.
        SyncResult ownResult = new SyncResult();

        // Each cycle drains every device key that has stored rows, the session
        // key first. A 401/403 deletes only that key's own queue.
        java.util.List<String> keys = new java.util.ArrayList<>();
        if (!deviceKey.isEmpty()) keys.add(deviceKey);
        // Reads under the store's monitor, the same lock the page queries take, so key discovery
        // does not interleave with them.
        synchronized (store) {
            try (Cursor kc = store.getReadableDatabase().rawQuery(
                "SELECT device_key FROM points UNION SELECT device_key FROM events", null)) {
                while (kc.moveToNext()) {
                    String k = kc.getString(0);
                    // The session key is already first, so the contains check keeps it there and
                    // drops duplicates. A failed query leaves only the session key, if any.
                    if (k != null && !keys.contains(k)) keys.add(k);
                }
            } catch (Exception e) {
                Log.e(TAG, "keysWithData failed", e);
            }
        }

        for (String key : keys) {
            boolean isSession = key.equals(deviceKey);
            SyncResult kr = isSession ? ownResult : null;
            // Events go first, and points are tried only when events end with 1, so a transient
            // error (2) on events leaves this key's points for the next cycle. Both share one
            // budget: for example, 3 event pages and 37 point pages use up all 40 before other
            // keys get any.
            int evEnd = uploadEvents(store, apiBase + "/tracking/events", key, healthStatus, budget, kr);
            int ptEnd = 1;
            if (evEnd == 1) ptEnd = uploadPoints(store, apiBase + "/tracking/points", key, healthStatus, budget, kr);
            if (evEnd == 3 || ptEnd == 3) {
                // A rejection from either table drops every queued row for this key.
                store.deleteForDeviceKey(key);
                if (isSession) {
                    // The session key was rejected: stop tracking on the main thread.
                    Log.w(TAG, "Device key rejected (401/403): stopping tracking");
                    mainHandler.post(new ContextTask(ctx, 1));
                    return;
                }
                // Another device key was rejected: its queue is deleted, keep going.
            } else if (isSession && kr.succeeded) {
                // Only the session key's successful uploads count as activity for the heartbeat
                // timer and the server settings.
                drainedSomething = true;
            }
            // Once the budget is spent, the remaining keys wait for the next cycle.
            if (budget[0] <= 0) break;
        }

        // Heartbeat when nothing was uploaded, for the session key only.
        if (!drainedSomething && enableHeartbeat && !deviceKey.isEmpty()) {
            // Re-reads the stored flags so a heartbeat is sent only while tracking is switched on
            // with a non-empty stored key.
            boolean enabled = false;
            if (prefs.getBoolean("trackingEnabled", false)) {
                String storedKey = prefs.getString("deviceKey", "");
                enabled = !(storedKey != null ? storedKey : "").isEmpty();
            }
            int intervalMin = AppSettings.clampInterval(prefs.getInt("intervalMinutes", 10));
            // Example: if clampInterval leaves 10 unchanged, 10 * 60000 * 9 / 10 = 540000 ms, so a
            // heartbeat goes out once more than 9 minutes have passed since the last uploading or
            // heartbeat cycle. The initial 0 lets the first one go out once uptime exceeds that.
            long heartbeatEvery = (intervalMin * 60_000L * 9L) / 10L; // 90% of the tracking interval
            if (enabled && SystemClock.elapsedRealtime() - lastHeartbeatMillis > heartbeatEvery) {
                HttpResult r = postJson(apiBase + "/tracking/heartbeat", deviceKey, healthStatus);
                // A rejected heartbeat clears the session key's queue and posts a ContextTask of
                // kind 2 instead of applying any settings.
                if (r.code == 401 || r.code == 403) {
                    store.deleteForDeviceKey(deviceKey);
                    mainHandler.post(new ContextTask(ctx, 2));
                    return;
                }
                // Only a 2xx reply counts. Any other code, including -1 from a failed connection,
                // leaves the timer unchanged, so the next cycle tries again.
                if (r.code >= 200 && r.code < 300) {
                    ownResult.apply(r.json);
                    drainedSomething = true;
                }
            }
        }

        if (drainedSomething) {
            // Any session upload or heartbeat resets the timer, so a steady upload stream
            // suppresses heartbeats.
            lastHeartbeatMillis = SystemClock.elapsedRealtime();
            final Boolean serverEnabled = ownResult.serverEnabled;
            final Integer serverInterval = ownResult.serverInterval;
            // Apply the server's tracking flag and interval on the main thread.
            if (serverEnabled != null || serverInterval != null) {
                // Kind 4 falls through to DispatchTask's default branch, which applies these
                // values.
                mainHandler.post(new DispatchTask(ctx, serverEnabled, serverInterval, 4));
            }
        }

        // Runs after every cycle that gets past the connectivity check and is not cut short by a
        // rejected session key.
        Analytics.scheduleRefresh();
        TrackingService svc = TrackingService.instance;
        if (svc != null) svc.postStatusUpdate();
    }

    /**
     * Row limits per request: up to 500 points or 200 events.
     */
    private static final int BATCH_SIZE = 500;
    private static final int PAGE_EVENTS = 200;

    /** 1 = done (queue sent or empty), 2 = transient error, 3 = auth rejected. */
    private static int uploadPoints(QueueDatabaseHelper store, String url, String deviceKey, JSONObject healthStatus,
                                    int[] budget, SyncResult result) {
        // Each page costs one unit of the shared budget. The loop returns 1 when the key's table
        // is empty, and also when the budget reaches 0 with rows still queued.
        while (budget[0] > 0) {
            IdPage page;
            synchronized (store) {
                // Query and row building hold the store lock; the network call below runs after
                // the lock is released, so other store users are not blocked during the upload.
                page = new IdPage(6);
                try (Cursor cursor = store.getReadableDatabase().query("points", null, "device_key = ?",
                        new String[]{deviceKey}, null, null, "id", String.valueOf(BATCH_SIZE))) {
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        row.put("clientId", cursor.getString(cursor.getColumnIndexOrThrow("client_id")));
                        row.put("recordedAt", cursor.getString(cursor.getColumnIndexOrThrow("recorded_at")));
                        row.put("latitude", cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
                        row.put("longitude", cursor.getDouble(cursor.getColumnIndexOrThrow("lng")));
                        // Optional columns go through the helper or an isNull check, so a NULL
                        // column is left out of the row JSON.
                        QueueDatabaseHelper.putDoubleColumn(row, cursor, "accuracy", "accuracy");
                        QueueDatabaseHelper.putDoubleColumn(row, cursor, "speed", "speed");
                        QueueDatabaseHelper.putDoubleColumn(row, cursor, "bearing", "bearing");
                        QueueDatabaseHelper.putDoubleColumn(row, cursor, "altitude", "altitude");
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("battery"))) {
                            row.put("battery", cursor.getInt(cursor.getColumnIndexOrThrow("battery")));
                        }
                        QueueDatabaseHelper.putBooleanColumn(row, cursor, "charging", "charging");
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("network"))) {
                            row.put("network", cursor.getString(cursor.getColumnIndexOrThrow("network")));
                        }
                        QueueDatabaseHelper.putBooleanColumn(row, cursor, "gps_enabled", "gpsEnabled");
                        QueueDatabaseHelper.putBooleanColumn(row, cursor, "is_mock", "isMock");
                        row.put("source", cursor.getString(cursor.getColumnIndexOrThrow("source")));
                        page.rows.put(row);
                        // ids collect exactly the rows put in this page, so the later delete
                        // removes only what was sent.
                        page.ids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("id"))));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "nextPoints failed", e);
                }
            }
            if (page.ids.isEmpty()) return 1;
            budget[0]--;
            int r = uploadBatch(store, "points", url, deviceKey, "points", page, healthStatus, result);
            if (r != 1) return r;
        }
        return 1;
    }

    private static int uploadEvents(QueueDatabaseHelper store, String url, String deviceKey, JSONObject healthStatus,
                                    int[] budget, SyncResult result) {
        while (budget[0] > 0) {
            IdPage page;
            synchronized (store) {
                page = new IdPage(6);
                try (Cursor cursor = store.getReadableDatabase().query("events", null, "device_key = ?",
                        new String[]{deviceKey}, null, null, "id", String.valueOf(PAGE_EVENTS))) {
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        row.put("type", cursor.getString(cursor.getColumnIndexOrThrow("type")));
                        row.put("occurredAt", cursor.getString(cursor.getColumnIndexOrThrow("occurred_at")));
                        QueueDatabaseHelper.putDoubleColumn(row, cursor, "lat", "latitude");
                        QueueDatabaseHelper.putDoubleColumn(row, cursor, "lng", "longitude");
                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("details"))) {
                            row.put("details", cursor.getString(cursor.getColumnIndexOrThrow("details")));
                        }
                        page.rows.put(row);
                        page.ids.add(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("id"))));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "nextEvents failed", e);
                }
            }
            if (page.ids.isEmpty()) return 1;
            budget[0]--;
            int r = uploadBatch(store, "events", url, deviceKey, "events", page, healthStatus, result);
            if (r != 1) return r;
        }
        return 1;
    }

    /** Uploads one page and deletes exactly the ids it contained.
     *  Returns 1 when the page is done, 2 on a transient error, 3 when the key was rejected. */
    public static int uploadBatch(QueueDatabaseHelper store, String table, String url, String deviceKey,
                                  String key, IdPage page, JSONObject healthStatus, SyncResult result) {
        JSONObject body = new JSONObject();
        ArrayList<Long> ids;
        try {
            JSONArray rows = page.rows;
            ids = page.ids;
            body.put(key, rows);
            body.put("status", healthStatus);
        } catch (Exception e) {
            // A body that can't be built counts as transient, so the rows stay queued.
            return 2;
        }
        HttpResult r = postJson(url, deviceKey, body);
        // On 2xx only this page's ids are deleted, so rows queued while the request was in flight
        // survive.
        if (r.code >= 200 && r.code < 300) {
            store.deleteRows(table, ids);
            if (result != null) {
                result.succeeded = true;
                // result is null for non-session keys, so their response fields are not collected.
                result.apply(r.json);
            }
            return 1;
        }
        // Only 401/403 mean the device key was rejected.
        if (r.code == 401 || r.code == 403) return 3;
        if (r.code == 400 || r.code == 422) {
            // The server rejected the batch itself: drop it instead of retrying it forever.
            Log.e(TAG, "Server rejected " + ids.size() + " " + table
                    + " (" + r.code + "): " + r.body);
            store.deleteRows(table, ids);
            return 1;
        }
        // Everything else, such as 5xx, 3xx, 429 or -1 from a connection failure, returns 2 and
        // leaves the rows queued for the next cycle.
        Log.w(TAG, "Upload of " + table + " failed (" + r.code + "), will retry");
        return 2;
    }

    /**
     * Sends one JSON POST with the device key header. It returns the status, the trimmed body text
     * and, for a 2xx body starting with '{', the parsed object. Any exception is logged and yields
     * code -1 with an empty body.
     */
    public static HttpResult postJson(String urlStr, String deviceKey, JSONObject body) {
        HttpResult result = new HttpResult();
        result.code = -1;
        String text = "";
        result.body = "";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // 15-second connect and read timeouts bound how long a stalled server can hold the
            // single upload thread.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Redirects are not followed; a 3xx answer counts as a failed upload.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("X-Device-Key", deviceKey);
            conn.setRequestProperty("User-Agent",
                "RalbeDexApp/1.0.0 (Android " + Build.VERSION.RELEASE
                + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends the exact byte count as Content-Length without the
            // connection buffering the body.
            conn.setFixedLengthStreamingMode(bytes.length);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }

            result.code = conn.getResponseCode();
            // Codes of 400 and up are read from the error stream, which may be null; in that case
            // the body stays empty.
            InputStream is = result.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is != null) text = readStream(is);
            result.body = text;
            if (result.code >= 200 && result.code < 300 && text.startsWith("{")) {
                try {
                    result.json = new JSONObject(result.body);
                } catch (Exception ignored) {
                    // An unparsable success body leaves json unset.
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "POST " + urlStr + " failed: " + e);
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    /**
     * Reads the stream as UTF-8 text and trims it. try-with-resources closes the stream on every
     * path.
     */
    public static String readStream(InputStream is) throws IOException {
        // Caps how much of the response is read, so a runaway response can't exhaust the heap.
        final int MAX = 256 * 1024;
        try (InputStream in = is; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            // Reading stops once total reaches MAX. Because the check comes before each write, up
            // to one 8192-byte buffer past MAX can be kept; a read returning 0 also ends the loop.
            while ((n = in.read(buf)) > 0 && total < MAX) {
                bos.write(buf, 0, n);
                total += n;
            }
            return bos.toString("UTF-8").trim();
        }
    }
}
