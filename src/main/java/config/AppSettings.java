/*
 * Wraps the tracking preferences file with typed reads; every instance opens the same file through
 * the application context, so instances created anywhere share one state.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracking settings, kept in the "ralbedex_tracking" preferences: apiBase, deviceKey,
 * intervalMinutes, userName, trackingEnabled, batteryOptAsked, lastFixAt and lastGpsEnabled.
 */
public final class AppSettings {
    public static final int MIN_INTERVAL_MINUTES = 1;
    public static final int MAX_INTERVAL_MINUTES = 60;

    public final SharedPreferences prefs;

    /** {@code defaultInterval} is the interval that readers of "intervalMinutes" fall back to. */
    public AppSettings(Context context, int defaultInterval) {
        // The application context keeps the preferences from holding on to a short-lived activity
        // or service.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences("ralbedex_tracking", Context.MODE_PRIVATE);
    }

    /** Bounds a tracking interval to 1–60 minutes. */
    public static int clampInterval(int minutes) {
        // e.g. 0 becomes 1, 90 becomes 60, and 15 stays 15.
        return Math.max(MIN_INTERVAL_MINUTES, Math.min(MAX_INTERVAL_MINUTES, minutes));
    }

    /** The stored device key, "" when none. */
    public String deviceKey() {
        String key = prefs.getString("deviceKey", "");
        return key == null ? "" : key;
    }

    public boolean isTrackingEnabled() {
        return prefs.getBoolean("trackingEnabled", false);
    }

    /** Tracking is enabled and a device key is stored. */
    public boolean isConfigured() {
        // Both are needed: without the flag tracking is off, and without a key nothing can be
        // sent.
        return isTrackingEnabled() && !deviceKey().isEmpty();
    }
}
