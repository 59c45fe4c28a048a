/*
 * Runs location tracking as a foreground service driven by start commands, a one-shot alarm that
 * re-arms itself on each tick, and provider callbacks on a dedicated location thread. Each fix
 * goes through onLocation, which drops stale or too-frequent fixes and merges the rest via
 * pickBetterLocation. publishFix then writes the chosen fix as a row in the SQLite points table
 * and queues an upload. The tracking and stopped flags gate nearly every path; tracking must be
 * set before listeners, alarms and GPS checks run, and stopTracking or shutdownService clear both
 * to end the cycle.
 */
package com.ralbedex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import config.AppSettings;
import shortcuts.AppUtils;

import java.util.List;
import java.util.UUID;

/**
 * Foreground service that owns the tracking loop. While {@link #tracking} is true it:
 *
 * <ul>
 *   <li>shows an ongoing notification (required for foreground services),</li>
 *   <li>listens to the GPS, network and passive providers and sets an alarm for per-interval fixes,</li>
 *   <li>turns each fix into a queued point and triggers an upload,</li>
 *   <li>posts alerts for denied permission or disabled location.</li>
 * </ul>
 *
 * Location callbacks run on a background {@link HandlerThread}.
 */
public class TrackingService extends Service {

    static final String ACTION_START = "com.ralbedex.app.action.START";
    /**
     * onStartCommand treats an intent with this action as an interval tick.
     */
    static final String ACTION_TICK = "com.ralbedex.app.action.ALARM";
    /**
     * Optional start reason; a null intent is logged as "restarted" and a missing extra as "app".
     */
    static final String EXTRA_REASON = "reason";

    static final String CHANNEL_TRACKING = "tracking";
    static final String CHANNEL_ALERTS = "alerts";

    /**
     * Each alert kind has its own ID, so each can be posted and cancelled without touching the
     * others.
     */
    static final int NOTIF_TRACKING = 1001;
    private static final int NOTIF_PERMISSION = 1004;
    static final int NOTIF_ERROR = 1003;
    private static final int NOTIF_GPS_OFF = 1002;
    /** Cap on waiting for a single-update fix. */
    private static final long SINGLE_FIX_TIMEOUT_MS = 60_000L;
    /**
     * Fixes older than this are dropped in onLocation; in pickBetterLocation a gap larger than
     * this decides the choice on age alone.
     */
    private static final long LOCATION_MAX_AGE_MS = 120_000L;
    /**
     * A fix at or below this accuracy radius is published as soon as it arrives.
     */
    private static final float GOOD_ACCURACY_M = 25f;

    /** The running instance, or null. */
    public static volatile TrackingService instance;

    /**
     * Used for status updates and restart work; onDestroy clears its whole queue.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate and quit in onDestroy; provider callbacks, the publish timeout and the
     * single-fix timeout run on it.
     */
    public HandlerThread locationThread;
    public Handler locationHandler;
    public LocationManager locationManager;
    /**
     * Also serves as the lock around point inserts and the queued-count query.
     */
    public QueueDatabaseHelper database;
    public AppSettings settings;

    /**
     * Volatile because the location thread, the main thread and isTrackingActive all read it; most
     * methods return early while it is false.
     */
    public volatile boolean tracking;
    /**
     * Once true, onStartCommand returns without restarting and stopTracking does nothing.
     */
    public boolean stopped;
    public boolean receiverRegistered;
    /**
     * Null until handleGpsState first runs, so the first call can be told apart from a real on/off
     * change.
     */
    public Boolean gpsEnabled;
    /**
     * elapsedRealtime of the last published fix; 0 means none yet, which lets the first fix bypass
     * the spacing check.
     */
    public long lastFixTime;
    /**
     * Best fix gathered so far in this interval; publishFix takes and clears it.
     */
    public Location lastLocation;
    /**
     * Reset on each start, so a mock-location event is queued at most once per tracking session.
     */
    public boolean mockReported;
    public boolean lowBatteryAlerted;
    public boolean fixInProgress;
    /**
     * Kept only on releases before R so cancelPendingFix can remove the listener; cancelSignal
     * plays that role on R and later.
     */
    public SingleLocationListener singleUpdateListener;
    public CancellationSignal cancelSignal;
    public MultiActionRunnable fixTimeout;
    /** When set, status updates do not call startForeground again. */
    public boolean suppressForeground;

    /**
     * One listener serves every continuous provider request, so a single removeUpdates call
     * detaches them all.
     */
    public final LocationListenerAdapter locationListener = new LocationListenerAdapter(this);

    /**
     * Posted 30 s after a rough first fix; removed whenever a fix is published or tracking is
     * unscheduled.
     */
    public final ServiceActionRunnable timeoutTask = new ServiceActionRunnable(this, ServiceActionRunnable.PUBLISH_FIX);

    public final ServiceBroadcastReceiver providerReceiver =
            new ServiceBroadcastReceiver(ServiceBroadcastReceiver.ON_GPS_STATE, this);

    public final NetworkAvailableCallback networkCallback = new NetworkAvailableCallback(this, 1);

    /**
     * Removed from the main handler in unscheduleAll so it cannot run after tracking stops.
     */
    public final ServiceActionRunnable restartUpdatesTask = new ServiceActionRunnable(this, 8);

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before anything else so isTrackingActive sees the instance as early as possible.
        instance = this;
        settings = new AppSettings(this, 10);
        database = QueueDatabaseHelper.getInstance(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A dedicated looper keeps location callbacks and fix handling off the main thread.
        locationThread = new HandlerThread("ralbedex-location");
        locationThread.start();
        locationHandler = new Handler(locationThread.getLooper());
        // Channels must exist before the foreground notification is posted in onStartCommand.
        AppUtils.createChannels(this);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service, so it is handled as a
        // start.
        final String action = intent == null || intent.getAction() == null
                ? ACTION_START : intent.getAction();
        final String reason = intent == null ? "restarted" : intent.getStringExtra(EXTRA_REASON);

        // If startForeground is refused, the error notification explains it.
        try {
            // On Q and later the location foreground-service type is declared; older releases use
            // the plain startForeground call.
            int trackingTypes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;
            Notification n = buildTrackingNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, NOTIF_TRACKING, n, trackingTypes);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIF_TRACKING, n, trackingTypes);
            } else {
                startForeground(NOTIF_TRACKING, n);
            }
            // A successful start clears any earlier cannot-start error.
            AppUtils.cancelNotification(this, NOTIF_ERROR);
        } catch (Exception e) {
            Log.e("RalbeDex", "startForeground refused", e);
            AppUtils.postErrorNotification(this, NOTIF_ERROR,
                    R.string.notif_cannot_start_title, R.string.notif_cannot_start_text);
            tracking = false;
            stopSelf();
            // Not sticky, so the system does not restart a service that cannot enter the
            // foreground.
            return START_NOT_STICKY;
        }

        // After a stop, late commands such as a pending alarm do nothing beyond the foreground
        // call above.
        if (stopped) return START_NOT_STICKY;

        if (!settings.isConfigured()) {
            shutdownService();
            return START_NOT_STICKY;
        }

        // Permission lost: post the alert, queue a background stop, and mark stopped so later
        // commands are ignored.
        if (!AppUtils.isLocationGranted(this)) {
            Analytics.queueEvent(this, "PermissionDenied",
                    "Location permission revoked", null, null);
            AppUtils.postErrorNotification(this, NOTIF_PERMISSION,
                    R.string.notif_permission_title, R.string.notif_permission_text);
            BackgroundRunner.enqueueSync(this, new ServiceActionRunnable(this, ServiceActionRunnable.STOP_SERVICE), false);
            stopped = true;
            return START_NOT_STICKY;
        }

        // First start. tracking is set before the helpers because handleGpsState and
        // startLocationUpdates return early while it is false.
        if (!tracking) {
            final String startReason = reason == null ? "app" : reason;
            tracking = true;
            stopped = false;
            mockReported = false;
            AppUtils.cancelNotification(this, NOTIF_PERMISSION);
            Analytics.queueEvent(this, "TrackingStarted", startReason, null, null);
            registerReceivers();
            // Posts the GPS-off alert at once if location is already off when tracking begins.
            handleGpsState();
            locationHandler.post(new ServiceActionRunnable(this, ServiceActionRunnable.START));
            scheduleAlarm();
            locationHandler.post(new ServiceActionRunnable(this, ServiceActionRunnable.FIX_ON_START));
            Analytics.scheduleRefresh();
            return START_STICKY;
        }

        if (ACTION_TICK.equals(action)) {
            if (!tracking) return START_STICKY;
            // The next alarm is set before the fix is requested.
            scheduleAlarm();
            // Keeps the CPU awake while the fix work posted below runs; the lock also expires by
            // itself after 60 s.
            final PowerManager.WakeLock wl = acquireWakeLock("alarm");
            locationHandler.post(new ServiceAlarmRunnable(this, wl, 1));
        } else {
            // Any other command while tracking re-arms updates and the alarm, refreshes the
            // notification and starts an upload.
            refreshTracking();
            uploadPending();
        }
        return START_STICKY;
    }

    @Override
    public final IBinder onBind(Intent i) {
        // The service cannot be bound; it is driven only by start commands.
        return null;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiped from recents: make sure the next alarm is set.
        if (tracking) scheduleAlarm();
    }

    @Override
    public final void onDestroy() {
        // Cleared first so callbacks still queued on the location thread return early.
        tracking = false;
        unscheduleAll();
        // Only cleared if no newer instance has already replaced this one.
        if (instance == this) instance = null;
        // quitSafely still runs messages already due, including the STOP_TRACKING action that
        // unscheduleAll just posted.
        locationThread.quitSafely();
        mainHandler.removeCallbacksAndMessages(null);
        Analytics.scheduleRefresh();
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private void registerReceivers() {
        // The flag pairs with unscheduleAll, so the receiver and network callback are registered
        // at most once until they are removed.
        if (receiverRegistered) return;
        receiverRegistered = true;
        IntentFilter providerFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Exported so the system's provider-change broadcast can reach this runtime receiver.
            ContextCompat.registerReceiver(this, providerReceiver, providerFilter, null, null, ContextCompat.RECEIVER_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(providerReceiver, providerFilter, null, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(providerReceiver, providerFilter, null, null);
        }
        // A failed network callback registration is only logged; tracking goes on without it.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            Log.w("RalbeDex", "registerDefaultNetworkCallback failed", e);
        }
    }

    // ----- scheduling ------------------------------------------------------------------

    /** Re-arms location updates and the alarm, then posts a status update. */
    public final void refreshTracking() {
        if (!tracking) return;
        locationHandler.post(new ServiceActionRunnable(this, ServiceActionRunnable.START));
        scheduleAlarm();
        postStatusUpdate();
    }

    /**
     * Cancels and re-sets the recurring wake-up. {@code setAndAllowWhileIdle} still fires
     * while the device sits in Doze.
     */
    public final void scheduleAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        // Same request code, target and action as in unscheduleAll, so both resolve to the same
        // PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first leaves at most one pending alarm.
        am.cancel(pi);
        // Example: the default 10 minutes gives now + 600 000 ms; clampInterval bounds the stored
        // value before it is used.
        long next = SystemClock.elapsedRealtime()
                + AppSettings.clampInterval(settings.prefs.getInt("intervalMinutes", 10)) * 60_000L;
        // The alarm fires once; it recurs only because each tick and each refresh calls this
        // method again.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, pi);
    }

    public final void unscheduleAll() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am != null) {
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class).setAction(ACTION_TICK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        }
        // Guarded by the same flag as registerReceivers, so unregistering happens once; failures
        // are ignored since the flag is already cleared.
        if (receiverRegistered) {
            receiverRegistered = false;
            try {
                unregisterReceiver(providerReceiver);
            } catch (Exception ignored) {
            }
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        mainHandler.removeCallbacks(restartUpdatesTask);
        if (locationHandler != null) {
            // A pending publish timeout must not fire after tracking stops.
            locationHandler.removeCallbacks(timeoutTask);
            // Posted to the location thread so it runs after any callback already queued there.
            locationHandler.post(new ServiceActionRunnable(this, ServiceActionRunnable.STOP_TRACKING));
        }
    }

    // ----- location -------------------------------------------------------------------

    /** Re-arms the provider listeners on the location thread's looper. */
    public static void startLocationUpdates(TrackingService service) {
        if (service.locationManager == null || !service.tracking) return;
        try {
            // Earlier requests are removed first so repeated calls do not stack duplicate
            // registrations.
            service.locationManager.removeUpdates(service.locationListener);
        } catch (Exception ignored) {
        }
        if (!AppUtils.isLocationGranted(service)) return;
        long intervalMs = AppSettings.clampInterval(
                service.settings.prefs.getInt("intervalMinutes", 10)) * 60_000L;
        // Only providers present on the device are requested; if one fails, it is logged and the
        // other still registers.
        List<String> providers = service.locationManager.getAllProviders();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!providers.contains(p)) continue;
            try {
                // A minimum distance of 0 makes delivery depend only on time; callbacks arrive on
                // the location looper.
                service.locationManager.requestLocationUpdates(p, intervalMs, 0, service.locationListener,
                        service.locationHandler.getLooper());
            } catch (Exception e) {
                Log.w("RalbeDex", "requestLocationUpdates(" + p + ") failed", e);
            }
        }
        // The passive provider listens at half the interval.
        if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
            try {
                // Example: a 10-minute interval gives 300 000 ms for the passive provider.
                service.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, intervalMs / 2,
                        0, service.locationListener, service.locationHandler.getLooper());
            } catch (Exception ignored) {
            }
        }
    }

    public final void requestSingleFix(final String reason) {
        // Only one single fix at a time; cancelPendingFix clears the flag.
        if (fixInProgress || locationManager == null || !tracking) return;
        if (!AppUtils.isLocationGranted(this)) return;
        fixInProgress = true;
        // The wake lock goes to the result consumer along with the reason.
        final PowerManager.WakeLock wl = acquireWakeLock("fix");
        // Both the timeout and the provider callback end in onResult; done marks the first one.
        final boolean[] done = {false};
        final LocationFixConsumer onResult = new LocationFixConsumer(this, done, wl, reason);

        // GPS is preferred, then network; if neither is enabled the result is delivered at once as
        // null.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            onResult.accept(null);
            return;
        }
        // Backstop that ends the request through onResult if no fix arrives within
        // SINGLE_FIX_TIMEOUT_MS.
        fixTimeout = new MultiActionRunnable(3, onResult);
        locationHandler.postDelayed(fixTimeout, SINGLE_FIX_TIMEOUT_MS);
        try {
            // R and later use getCurrentLocation with a cancel signal; older releases use
            // requestSingleUpdate with a listener kept for removal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cancelSignal = new CancellationSignal();
                locationManager.getCurrentLocation(provider, cancelSignal,
                        new HandlerExecutor(locationHandler), new LocationConsumerAdapter(onResult));
            } else {
                singleUpdateListener = new SingleLocationListener(onResult);
                locationManager.requestSingleUpdate(provider, singleUpdateListener, locationHandler.getLooper());
            }
        } catch (Exception e) {
            // Provider failed synchronously: deliver a null fix.
            Log.w("RalbeDex", "Single fix failed", e);
            onResult.accept(null);
        }
    }

    /** Cancels an in-flight single-update fix and clears the in-progress flag. */
    public final void cancelPendingFix() {
        // Each handle is nulled after use, so calling this twice does no harm.
        if (fixTimeout != null) locationHandler.removeCallbacks(fixTimeout);
        fixTimeout = null;
        if (cancelSignal != null) cancelSignal.cancel();
        cancelSignal = null;
        if (singleUpdateListener != null && locationManager != null) {
            try {
                locationManager.removeUpdates(singleUpdateListener);
            } catch (Exception ignored) {
            }
        }
        singleUpdateListener = null;
        fixInProgress = false;
    }

    /** Age of a fix in milliseconds, never negative. */
    public static long fixAgeMillis(Location location) {
        // Both clocks are elapsed-realtime nanoseconds, so wall-clock changes do not matter; fixes
        // 3 500 000 000 ns apart give 3500 ms.
        return Math.max(0L, (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L);
    }

    /** Runs on the location thread. */
    public static void onLocation(TrackingService service, Location l) {
        if (l == null || !service.tracking) return;
        // Cached fixes more than two minutes old are dropped.
        if (fixAgeMillis(l) > LOCATION_MAX_AGE_MS) return;
        service.checkMockLocation(l);

        // Fixes closer together than eight tenths of the interval are ignored.
        long now = SystemClock.elapsedRealtime();
        // Multiplying before dividing keeps the fraction exact: 10 minutes gives 10 × 480 000 / 10
        // = 480 000 ms, which is 8 minutes.
        long minMs = AppSettings.clampInterval(
                service.settings.prefs.getInt("intervalMinutes", 10)) * 480_000L / 10;
        if (service.lastFixTime != 0 && now - service.lastFixTime < minMs) return;

        boolean first = service.lastLocation == null;
        // Fixes keep merging into lastLocation until one is accurate enough or the timeout
        // publishes the best so far.
        service.lastLocation = pickBetterLocation(l, service.lastLocation);

        if (service.lastLocation.hasAccuracy() && service.lastLocation.getAccuracy() <= GOOD_ACCURACY_M) {
            service.publishFix();
        } else if (first) {
            // The first fix is rough: run the timeout task in 30 s.
            service.locationHandler.removeCallbacks(service.timeoutTask);
            service.locationHandler.postDelayed(service.timeoutTask, 30_000);
        }
    }

    /** Picks the more trustworthy of two fixes; a newer fix need not be strictly more accurate. */
    public static Location pickBetterLocation(Location candidate, Location current) {
        if (current == null) return candidate;
        // dt is the candidate's time minus the current fix's time in ms; a zero timestamp on the
        // current fix counts as the same time.
        long dt = current.getElapsedRealtimeNanos() == 0
                ? 0 : (candidate.getElapsedRealtimeNanos() - current.getElapsedRealtimeNanos()) / 1_000_000;
        // Two minutes newer wins on age alone; two minutes older loses.
        if (dt > LOCATION_MAX_AGE_MS) return candidate;
        if (dt < -LOCATION_MAX_AGE_MS) return current;
        // A missing accuracy counts as worst, so a fix with accuracy beats one without, and when
        // both lack it the newer one wins.
        float cAcc = candidate.hasAccuracy() ? candidate.getAccuracy() : Float.MAX_VALUE;
        float lAcc = current.hasAccuracy() ? current.getAccuracy() : Float.MAX_VALUE;
        // trust this fix when it is more accurate, or when it is newer and not much worse
        if (cAcc < lAcc) return candidate;
        if (cAcc > lAcc + 50) return current;
        if (cAcc > lAcc) return dt > 0 && cAcc <= lAcc * 1.2f ? candidate : current;
        // Equal accuracy: the newer or same-time fix wins.
        return dt >= 0 ? candidate : current;
    }

    public final void publishFix() {
        locationHandler.removeCallbacks(timeoutTask);
        Location l = lastLocation;
        // Taken and cleared up front so the next interval collects afresh, even if this call
        // returns early.
        lastLocation = null;
        if (l == null || !tracking) return;
        final String deviceKey = settings.deviceKey();
        // With no device key nothing is queued and lastFixTime is left alone, so the next fix is
        // not held back by the spacing check.
        if (deviceKey.isEmpty()) return;

        // Wall-clock time when the fix was taken: a fix 3 s old gives now − 3000 ms.
        long recordedAt = System.currentTimeMillis() - fixAgeMillis(l);
        double lat = l.getLatitude();
        double lng = l.getLongitude();
        Float accuracy = l.hasAccuracy() ? l.getAccuracy() : null;
        Float speed = l.hasSpeed() ? l.getSpeed() : null;
        Float bearing = l.hasBearing() ? l.getBearing() : null;
        Double altitude = l.hasAltitude() ? l.getAltitude() : null;

        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        Integer battery = null;
        if (bm != null) {
            int v = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Values outside 0–100 are dropped, since the property can report an out-of-range
            // value when it is unavailable.
            if (v >= 0 && v <= 100) battery = v;
        }
        Boolean charging = bm == null ? null : bm.isCharging();
        String network = AppUtils.networkType(this);
        int gps = AppUtils.isGpsEnabled(this) ? 1 : 0;
        // isMock replaces the deprecated isFromMockProvider from S onward.
        int mock = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? l.isMock() : l.isFromMockProvider()) ? 1 : 0;

        // Same lock as the queued-count query in buildTrackingNotification.
        synchronized (database) {
            if (!deviceKey.isEmpty()) {
                ContentValues values = new ContentValues();
                // A fresh random ID marks each queued row.
                values.put("client_id", UUID.randomUUID().toString());
                values.put("device_key", deviceKey);
                values.put("recorded_at", QueueDatabaseHelper.formatTimestamp(recordedAt));
                values.put("lat", lat);
                values.put("lng", lng);
                if (accuracy != null) {
                    // Rounded to two decimals: 12.3456 becomes 1234.56, then 1235, then 12.35.
                    values.put("accuracy", Math.round(accuracy * 100.0) / 100.0);
                }
                if (speed != null) {
                    values.put("speed", Math.round(speed * 100.0) / 100.0);
                }
                if (bearing != null) {
                    values.put("bearing", Math.round(bearing * 100.0) / 100.0);
                }
                if (altitude != null) {
                    values.put("altitude", Math.round(altitude * 100.0) / 100.0);
                }
                if (battery != null) {
                    values.put("battery", battery);
                }
                if (charging != null) {
                    values.put("charging", charging ? 1 : 0);
                }
                values.put("network", network);
                values.put("gps_enabled", gps);
                values.put("is_mock", mock);
                values.put("source", "Native");
                try {
                    SQLiteDatabase db = database.getWritableDatabase();
                    db.insert("points", null, values);
                    QueueDatabaseHelper.trimToLimit(db, "points", 20000);
                } catch (Exception e) {
                    Log.e("RalbeDex", "Could not queue point", e);
                }
            }
        }

        // Starts the spacing window that onLocation checks.
        lastFixTime = SystemClock.elapsedRealtime();
        // buildTrackingNotification shows this time.
        settings.prefs.edit().putLong("lastFixAt", recordedAt).apply();
        checkBatteryLevel(battery, charging, l);

        // The status update runs on the main thread, not the location thread.
        mainHandler.post(new ServiceActionRunnable(this, ServiceActionRunnable.POST_STATUS));
        Analytics.scheduleRefresh();
        uploadPending();
    }

    /** Queues a low-battery event once at 15 % or less while not charging; re-arms at 25 % or on charging. */
    private void checkBatteryLevel(Integer level, Boolean charging, Location l) {
        // Without a battery reading the alert state stays unchanged.
        if (level == null) return;
        boolean isCharging = charging != null && charging;
        if (!lowBatteryAlerted && level <= 15 && !isCharging) {
            lowBatteryAlerted = true;
            Analytics.queueEvent(this, "LowBattery",
                    "battery=" + level, l.getLatitude(), l.getLongitude());
        } else if (lowBatteryAlerted && (level >= 25 || isCharging)) {
            // The gap between 15 and 25 stops repeat events: 14 queues one, 18 does nothing, 25 or
            // plugging in re-arms it.
            lowBatteryAlerted = false;
        }
    }

    public final void checkMockLocation(Location l) {
        if (mockReported) return;
        boolean mock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? l.isMock() : l.isFromMockProvider();
        if (!mock) return;
        mockReported = true;
        Log.w("RalbeDex", "Mock location detected from " + l.getProvider());
        Analytics.queueEvent(this, "MockLocation",
                "provider=" + l.getProvider(), l.getLatitude(), l.getLongitude());
    }

    public final void handleGpsState() {
        if (!tracking) return;
        boolean enabled = AppUtils.isGpsEnabled(this);
        // Unchanged since the last call: nothing to do.
        if (gpsEnabled != null && gpsEnabled == enabled) return;
        Boolean previous = gpsEnabled;
        gpsEnabled = enabled;

        // The stored flag stands in for `previous` while it is still null.
        int savedFlag = settings.prefs.getInt("lastGpsEnabled", -1);
        // observed is true when the state differs from the one before. With no saved flag (-1),
        // location counts as previously on, so starting with it off queues GpsOff and starting
        // with it on queues nothing; a saved 0 followed by on queues GpsOn.
        boolean observed = enabled ? !(previous != null ? previous : savedFlag != 0)
                : previous != null ? previous : savedFlag != 0;
        // Saved so the next service instance can compare against it.
        settings.prefs.edit().putInt("lastGpsEnabled", enabled ? 1 : 0).apply();

        if (!enabled) {
            if (observed) {
                Analytics.queueEvent(this, "GpsOff", "Location turned off", null, null);
            }
            // Request code 2 keeps this PendingIntent apart from the tracking notification's,
            // which uses 1.
            PendingIntent pi = PendingIntent.getActivity(this, 2,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALERTS);
            builder.setSmallIcon(R.drawable.ic_stat_gps_off);
            builder.setColor(ContextCompat.getColor(this, R.color.brand_indigo));
            builder.setContentTitle(getString(R.string.notif_gps_off_title));
            builder.setContentText(getString(R.string.notif_gps_off_text));
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(getString(R.string.notif_gps_off_text));
            builder.setStyle(style);
            builder.setContentIntent(pi);
            String turnOn = getString(R.string.notif_turn_on);
            builder.addAction(new NotificationCompat.Action(0, turnOn, pi));
            // Ongoing, so it stays until location returns and the else branch cancels it.
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setCategory(Notification.CATEGORY_ERROR);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // DEFAULT_ALL includes DEFAULT_LIGHTS, which also sets FLAG_SHOW_LIGHTS.
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            AppUtils.postNotification(this, NOTIF_GPS_OFF, builder.build());
        } else {
            if (observed) {
                Analytics.queueEvent(this, "GpsOn", "Location turned on", null, null);
            }
            AppUtils.cancelNotification(this, NOTIF_GPS_OFF);
            // A fix is requested only on a real off-to-on change during this run, after a 3 s
            // delay.
            if (previous != null) {
                locationHandler.postDelayed(new ServiceActionRunnable(this, ServiceActionRunnable.FIX_ON_GPS_ON), 3_000);
            }
        }
        Analytics.scheduleRefresh();
        // An upload is started only when a change was observed.
        if (observed) uploadPending();
    }

    // ----- uploading ------------------------------------------------------------------

    public final void uploadPending() {
        // The lock goes to the queued job and expires after 60 s if that job never releases it.
        final PowerManager.WakeLock wl = acquireWakeLock("upload");
        BackgroundRunner.enqueueSync(this, new WakeLockReleaser(wl, 1), false);
    }

    public final void postStatusUpdate() {
        // No notification refresh once tracking has stopped.
        if (!tracking || stopped) return;
        mainHandler.post(new ServiceActionRunnable(this, ServiceActionRunnable.START_FOREGROUND));
    }

    // ----- stop -----------------------------------------------------------------------

    /** Stops tracking; with {@code attemptUpload} the final step runs in the background under a wake lock. */
    public final void stopTracking(boolean attemptUpload) {
        // Repeated stops do nothing.
        if (stopped) return;
        stopped = true;
        tracking = false;
        unscheduleAll();

        if (attemptUpload) {
            final PowerManager.WakeLock wl = acquireWakeLock("stop");
            // The queued job gets the wake lock in RELEASE_AND_SHUTDOWN mode.
            BackgroundRunner.enqueueSync(this,
                    new ServiceAlarmRunnable(this, wl, ServiceAlarmRunnable.RELEASE_AND_SHUTDOWN), false);
        } else {
            shutdownService();
        }
        Analytics.scheduleRefresh();
    }

    /** Leaves the foreground and stops the service. */
    public final void shutdownService() {
        stopped = true;
        tracking = false;
        // Removes the tracking notification as the service leaves the foreground.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
        // If still configured, a ContextTask in mode 0 runs 750 ms later with the application
        // context, which outlives this service.
        if (settings.isConfigured()) {
            final Context app = getApplicationContext();
            new Handler(Looper.getMainLooper()).postDelayed(new ContextTask(app, 0), 750);
        }
    }

    // ----- wake locks & notifications --------------------------------------------------

    public final Notification buildTrackingNotification() {
        long lastFix = settings.prefs.getLong("lastFixAt", 0);
        int queued = 0;
        // Same lock as inserts; a failed count leaves 0.
        synchronized (database) {
            try {
                queued = (int) android.database.DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "points");
            } catch (Exception ignored) {
            }
        }
        String user = settings.prefs.getString("userName", "");

        final String lastText;
        // lastFixAt of 0 means no fix yet, so the waiting text is shown instead of a time.
        if (lastFix > 0) {
            java.text.DateFormat fmt = android.text.format.DateFormat.getTimeFormat(this);
            lastText = getString(R.string.notif_tracking_text, fmt.format(new java.util.Date(lastFix)), queued);
        } else {
            lastText = getString(R.string.notif_tracking_waiting, queued);
        }
        // A stored user name wraps the status text; an empty or missing name leaves it as is.
        final String text = (user == null || user.isEmpty()) ? lastText : getString(R.string.notif_tracking_user, user, lastText);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_TRACKING);
        builder.setSmallIcon(R.drawable.ic_stat_tracking);
        builder.setColor(ContextCompat.getColor(this, R.color.brand_indigo));
        builder.setContentTitle(getString(R.string.notif_tracking_title));
        builder.setContentText(text);
        // Request code 1; the flags reuse an existing MainActivity at the top rather than stacking
        // another.
        builder.setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setOngoing(true);
        // Silent, low priority and alert-once, so frequent status refreshes do not buzz.
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(false);
        builder.setSilent(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Shows the notice at once instead of letting the system delay it for foreground services.
        builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        return builder.build();
    }

    public final PowerManager.WakeLock acquireWakeLock(String tag) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalbeDex:" + tag);
        // Not reference-counted, so a single release frees it; the 60 s timeout frees it if
        // nothing else does.
        wl.setReferenceCounted(false);
        wl.acquire(60_000);
        return wl;
    }

    public static void releaseWakeLock(PowerManager.WakeLock wl) {
        try {
            // Null or already-released locks, such as ones that timed out, are skipped, and any
            // exception is swallowed.
            if (wl != null && wl.isHeld()) wl.release();
        } catch (Exception ignored) {
        }
    }

    public static boolean isTrackingActive() {
        // Read once into a local so the null check and the field read use the same instance.
        TrackingService service = instance;
        return service != null && service.tracking;
    }

}
